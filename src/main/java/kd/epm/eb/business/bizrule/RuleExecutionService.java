package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 规则执行的公共服务：给体系管理员发消息
 */
public class RuleExecutionService {

    private static final RuleExecutionService INSTANCE = new RuleExecutionService();

    public static RuleExecutionService getInstance() {
        return INSTANCE;
    }

    /** 给体系管理员（epm_modelperm 中列出的用户）发消息，tags 为消息的标签 */
    public void sendMessage(Long modelId, List<String> tags, String title, String content) {
        List<Long> userIds = new ArrayList<>(4);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("modelpermentry.etype", "=", "bos_user"));
        for (DynamicObject row : QueryServiceHelper.query("epm_modelperm", "modelpermentry.eusers", filter.toArray())) {
            userIds.add(row.getLong("modelpermentry.eusers"));
        }
        MessageInfo info = new MessageInfo();
        info.setMessageTitle(new LocaleString(title));
        info.setMessageContent(new LocaleString(content));
        info.setMessageTag(new LocaleString(String.join(",", tags)));
        info.setUserIds(userIds);
        info.setSenderId(UserUtils.getUserId());
        info.setSendTime(new Date());
        MessageCenterServiceHelper.sendMessage(info);
    }

    /**
     * 依赖计算：数据集中变动的单元格被哪些启用规则的右式读取，就在这些单元格的组合上（左式维度取规则左式成员）重算这些规则，
     * 其结果的变动再依次推送；bizModelId 为空时为体系下全部业务模型
     */
    public void executeRuleChain(Long bizModelId, Long dataSetId, Long modelId, List<BGCell> changeCells, String type) {
        executeRuleChain(bizModelId, dataSetId, modelId, changeCells, type, new HashSet<>(8));
    }

    private void executeRuleChain(Long bizModelId, Long dataSetId, Long modelId, List<BGCell> changeCells, String type,
                                  Set<RuleDto> executing) {
        List<Long> bizModelIds = new ArrayList<>(4);
        if (bizModelId != null) {
            bizModelIds.add(bizModelId);
        } else {
            QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray())
                    .forEach(row -> bizModelIds.add(row.getLong("id")));
        }
        for (Long id : bizModelIds) {
            for (RuleDto rule : RuleCacheService.getInstance().listRuleFromLocalCache(id).getRuleDtoList()) {
                if (!rule.getStatus() || !dataSetId.equals(rule.getDataSetId()) || executing.contains(rule)) {
                    continue;
                }
                Map<String, Set<String>> range = new HashMap<>(8);
                for (BGCell cell : changeCells) {
                    if (rule.getRightMembers().stream().anyMatch(right -> right.entrySet().stream()
                            .allMatch(e -> e.getValue().contains(cell.getMemberMap().get(e.getKey()))))) {
                        cell.getMemberMap().forEach((dim, member) -> range.computeIfAbsent(dim, k -> new HashSet<>(4)).add(member));
                    }
                }
                if (range.isEmpty()) {
                    continue;
                }
                range.putAll(rule.getLeftMembers());
                executing.add(rule);
                List<BGCell> changed = OlapCommService.getInstance()
                        .calcAndSave(new AlgoCalcRequest(modelId, dataSetId, range, Collections.singletonList(rule)));
                if (!changed.isEmpty()) {
                    executeRuleChain(bizModelId, dataSetId, modelId, changed, type, executing);
                }
                executing.remove(rule);
            }
        }
    }
}
