package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
        for (DynamicObject row : QueryServiceHelper.query("eb_bizruleset", "id,number,status,model", filter.toArray(), "number")) {
            RuleDto rule = new RuleDto();
            rule.setId(row.getLong("id"));
            rule.setNumber(row.getString("number"));
            rule.setStatus("1".equals(row.getString("status")) || "true".equalsIgnoreCase(row.getString("status")));
            rule.setModelId(row.getLong("model"));
            if (status == null || status == rule.getStatus()) {
                rules.add(rule);
            }
        }
        return rules;
    }
}
