package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 业务规则（eb_bizruleset，业务模型为 bizctrlrange，启用状态 status 为 1）的查询
 */
public class RuleService {

    private static final RuleService INSTANCE = new RuleService();

    public static RuleService getInstance() {
        return INSTANCE;
    }

    /** 业务模型下的规则，按编码排序；status、ruleIds 为空时不限 */
    public List<RuleDto> listRule(Long bizModelId, Boolean status, List<Long> ruleIds) {
        QFilter filter = new QFilter("bizctrlrange", "=", bizModelId);
        if (ruleIds != null) {
            filter.and(new QFilter("id", "in", ruleIds));
        }
        List<RuleDto> rules = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_bizruleset", "id,number,status,model,formula", filter.toArray(), "number")) {
            RuleDto rule = new RuleDto();
            rule.setId(row.getLong("id"));
            rule.setNumber(row.getString("number"));
            rule.setStatus("1".equals(row.getString("status")) || "true".equalsIgnoreCase(row.getString("status")));
            rule.setModelId(row.getLong("model"));
            rule.setBizModelId(bizModelId);
            String formula = row.getString("formula");
            if (formula != null && !formula.isEmpty()) {
                fillFormula(rule, JsonUtils.readValue(formula, RuleManageRowPojo.class));
            }
            if (status == null || status == rule.getStatus()) {
                rules.add(rule);
            }
        }
        return rules;
    }

    /** 公式及其成员；主维度为左式成员的维度，数据集为左式成员所在的数据集 */
    private static void fillFormula(RuleDto rule, RuleManageRowPojo row) {
        RuleRelationService.fill(rule, row);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rule.getModelId());
        Dimension dimension = modelCache.getDimension(row.getDimensionNumberString());
        rule.setMainDimensionId(dimension == null ? null : dimension.getId());
        Member member = modelCache.getMember(row.getDimensionNumberString(), row.getFormulaPojoList().get(0).getNumberString());
        rule.setDataSetId(member == null ? null : member.getDatasetId());
    }
}
