package kd.epm.eb.formplugin.ruleexec.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.AccountRelationTester;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则执行方案（eb_ruleexeccase）：生成方案的关联规则（选中的规则及读取其结果的规则，按依赖排序，存于分录 selectruleentity）
 */
public class RuleCaseService {

    private static final String CASE = "eb_ruleexeccase";

    private static final RuleCaseService INSTANCE = new RuleCaseService();

    public static RuleCaseService getInstance() {
        return INSTANCE;
    }

    /** 选中的规则及（传递地）读取其结果的启用规则构成的依赖图 */
    public MutableGraph<GraphNode> genGraph(RuleExecGenCaseRequest request) {
        List<RuleDto> enableRules = RuleCacheService.getInstance().listRuleFromLocalCache(request.getBizModelId()).getRuleDtoList()
                .stream().filter(RuleDto::getStatus).collect(Collectors.toList());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        List<RuleDto> rules = RuleRelationService.getInstance().rebuildRightMember(enableRules, modelCache);
        RuleGraphService graphService = RuleGraphService.getInstance();
        MutableGraph<GraphNode> graph = graphService.buildDagGraph(graphService.buildAdjNodeList(rules, modelCache, new AccountRelationTester(false)));
        Set<GraphNode> related = new HashSet<>(16);
        for (GraphNode node : graph.nodes()) {
            if (request.getRuleIds().contains(node.getNodeId())) {
                related.addAll(Graphs.reachableNodes(graph, node));
            }
        }
        return Graphs.inducedSubgraph(graph, related);
    }

    /** 规则按依赖排序：被依赖的在前（同层按编码） */
    public List<Long> getSortedRuleId(MutableGraph<GraphNode> graph) {
        Map<GraphNode, Integer> inDegrees = new HashMap<>(16);
        graph.nodes().forEach(node -> inDegrees.put(node, graph.inDegree(node)));
        List<Long> sorted = new ArrayList<>(inDegrees.size());
        Deque<GraphNode> ready = new ArrayDeque<>(RuleGraphService.getInstance().getZeroNodes(graph));
        while (!ready.isEmpty()) {
            GraphNode node = ready.poll();
            sorted.add(node.getNodeId());
            for (GraphNode next : graph.successors(node)) {
                if (inDegrees.merge(next, -1, Integer::sum) == 0) {
                    ready.add(next);
                }
            }
        }
        return sorted;
    }

    /** 更新方案的生成状态；给出规则时按其顺序重写分录 selectruleentity */
    public DynamicObject updateCaseStatus(Long caseId, CaseUpdateStatusEnum status, List<Long> ruleIdList, Date startTime) {
        DynamicObject ruleCase = BusinessDataServiceHelper.loadSingle(caseId, CASE);
        ruleCase.set("updatestatus", status.getCode());
        if (ruleIdList != null) {
            DynamicObjectCollection entry = ruleCase.getDynamicObjectCollection("selectruleentity");
            entry.clear();
            Map<Object, DynamicObject> rules = BusinessDataServiceHelper.loadFromCache(ruleIdList.toArray(), "eb_bizruleset");
            for (Long ruleId : ruleIdList) {
                DynamicObject row = entry.addNew();
                row.set("rulename", rules.get(ruleId));
            }
            ruleCase.set("updatetime", startTime);
        }
        SaveServiceHelper.save(new DynamicObject[]{ruleCase});
        return ruleCase;
    }

    /** 按编码取体系下的方案，按当前规则重新生成其关联规则后返回 */
    public DynamicObject updateCaseEntity(Long modelId, String caseNumber) {
        DynamicObject ruleCase = BusinessDataServiceHelper.loadSingle(CASE, "id,bizmodel,selectruleentity.rulename",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", caseNumber)).toArray());
        List<Long> ruleIds = new ArrayList<>(16);
        ruleCase.getDynamicObjectCollection("selectruleentity").forEach(row -> ruleIds.add(row.getLong("rulename.id")));
        RuleExecGenCaseRequest request = new RuleExecGenCaseRequest(ruleCase.getLong("id"), modelId, ruleCase.getLong("bizmodel.id"), ruleIds);
        return updateCaseStatus(request.getCaseId(), CaseUpdateStatusEnum.UPDATE_END, getSortedRuleId(genGraph(request)), TimeServiceHelper.now());
    }
}
