package kd.epm.eb.olap.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 报表单元格与业务规则：取计算出该维度组合的业务规则，判断组合中是否有虚拟成员
 */
public class ShowBizRuleUtils {

    /**
     * 左式成员范围包含该维度组合的启用业务规则；bizModelId 为空时查模型下所有业务模型
     */
    public static RuleDto getReportShowBizRuleBo(Map<String, String> dimensions, Long modelId, Long bizModelId) {
        QFilter[] filters = bizModelId == null ? new QFilter[]{new QFilter("model", "=", modelId)}
                : new QFilter[]{new QFilter("id", "=", bizModelId)};
        for (DynamicObject bizModel : QueryServiceHelper.query("eb_businessmodel", "id", filters)) {
            for (RuleDto rule : RuleCacheService.getInstance().listRuleFromLocalCache(bizModel.getLong("id")).getRuleDtoList()) {
                if (rule.getStatus() && covers(rule.getLeftMembers(), dimensions)) {
                    return rule;
                }
            }
        }
        return null;
    }

    private static boolean covers(Map<String, Set<String>> left, Map<String, String> dimensions) {
        if (left.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, Set<String>> e : left.entrySet()) {
            if (!e.getValue().contains(dimensions.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 组合中有分析（虚拟）成员
     */
    public static boolean containVirtualMemberBoolean(Map<String, String> dimensions, IModelCacheHelper modelCacheHelper) {
        for (Map.Entry<String, String> e : dimensions.entrySet()) {
            Member member = modelCacheHelper.getMember(e.getKey(), e.getValue());
            if (member != null && member.isAnalyzeMember()) {
                return true;
            }
        }
        return false;
    }
}
