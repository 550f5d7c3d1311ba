/*
 * Scheduled check of rule dependency graphs for every business model under one model. For each
 * business model, it builds a graph from the enabled rules in the local rule cache. It then
 * re-derives the rules' right-side members against the current model cache and builds a second
 * graph from the rebuilt enabled rules. When the two graphs differ, it sends an alert message for
 * the model. A business model with no enabled rules only has its rule cache cleared.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import com.alibaba.fastjson.JSON;
import com.google.common.graph.MutableGraph;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.AccountRelationTester;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;

public class RuleGraphCheckTask extends AbstractTask {

    private final static Log log = LogFactory.getLog(RuleGraphCheckTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("检查规则定图任务参数：" + JSON.toJSONString(map));
        // With no parameters at all, the error message is formatted with null in place of the
        // model number.
        if (map == null) {
            throw new KDBizException(ResManager.loadResFormat("体系编码：%1不存在", "RuleGraphCheckTask_0", "epm-eb-formplugin", null));
        }

        //查询模型信息
        Object modelNumber = map.get("modelNumber");
        QFilter modelQfilter = new QFilter("shownumber", "=", modelNumber);
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id,number", modelQfilter.toArray());

        if (modelDoj == null) {
            throw new KDBizException(ResManager.loadResFormat("体系编码：%1不存在", "RuleGraphCheckTask_0", "epm-eb-formplugin", modelNumber));
        }
        //查询体系下的业务模型
        long modelId = modelDoj.getLong("id");
        // Business models are found by the model's id, which was resolved from the shown number
        // above.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelDoj.getLong("id")).toArray());

        for (DynamicObject dynamicObject : query) {
            long bizCtrlId = dynamicObject.getLong("id");
            // This list includes disabled rules. The rebuild below needs the full set, while the
            // graphs use only enabled ones.
            List<RuleDto> allRules = RuleCacheService.getInstance().listRuleFromLocalCache(bizCtrlId).getRuleDtoList();
            List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
            //无启用规则时清理缓存
            if (CollectionUtils.isEmpty(enableRules)) {
                log.info("enableRules 为空");
                RuleCacheService.getInstance().clearCache(bizCtrlId);
                continue;
            }

            //构造原来的规则图
            MutableGraph<GraphNode> oldGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(enableRules);

            //重新构建规则右侧成员
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Every rule goes into the rebuild, and enabled ones are filtered out only afterwards.
            // The new graph therefore uses the same enabled set as the old one, differing only in
            // the re-derived members.
            List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(allRules, modelCache);

            AccountRelationTester accountRelationTester = new AccountRelationTester(false);
            List<RuleDto> enableCopyRules = copyRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
            List<GraphNode> nodes = RuleGraphService.getInstance().buildAdjNodeList(enableCopyRules, modelCache, accountRelationTester);
            new QFilter("modelid", "=", modelId);
            // Built through the same service as the old graph, but from adjacency nodes computed
            // by buildAdjNodeList rather than straight from the rule list.
            MutableGraph<GraphNode> newGraph = RuleGraphService.getInstance().buildDagGraph(nodes);

            log.info("构造DAG图:" + newGraph);

            //如果新旧规则图不相等，发消息提示。
            if (!oldGraph.equals(newGraph)) {
                String title = ResManager.loadKDString("规则图检测告警", "RuleGraphCheckTask_1", "epm-eb-formplugin");
                String messageDate = ResManager.loadResFormat("体系：%1,规则图出现问题,请升级规则依赖或联系管理员", "RuleGraphCheckTask_2", "epm-eb-formplugin", modelNumber);
                RuleExecutionService.getInstance().sendMessage(modelId, Collections.singletonList(title), title, messageDate);
            }
        }


    }


}
