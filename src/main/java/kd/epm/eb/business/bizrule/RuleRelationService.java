package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则之间的关系：由规则保存的公式（eb_bizruleset.formula，规则行 RuleManageRowPojo 的 JSON）得出其左式写入、右式读取的成员
 */
public class RuleRelationService {

    private static final RuleRelationService INSTANCE = new RuleRelationService();

    public static RuleRelationService getInstance() {
        return INSTANCE;
    }

    /**
     * 规则的副本，成员按其保存的公式重新取：左式为规则维度的左式成员及适用范围的成员，右式每个成员为其维度成员及指定的其他维度成员
     */
    public List<RuleDto> rebuildRightMember(List<RuleDto> rules, IModelCacheHelper modelCache) {
        Map<Long, String> formulas = new HashMap<>(rules.size());
        List<Long> ids = new ArrayList<>(rules.size());
        rules.forEach(rule -> ids.add(rule.getId()));
        for (DynamicObject row : QueryServiceHelper.query("eb_bizruleset", "id,formula", new QFilter("id", "in", ids).toArray())) {
            formulas.put(row.getLong("id"), row.getString("formula"));
        }
        List<RuleDto> copies = new ArrayList<>(rules.size());
        for (RuleDto rule : rules) {
            RuleDto copy = new RuleDto();
            copy.setId(rule.getId());
            copy.setNumber(rule.getNumber());
            copy.setStatus(rule.getStatus());
            copy.setModelId(rule.getModelId());
            String formula = formulas.get(rule.getId());
            if (formula != null && !formula.isEmpty()) {
                fill(copy, JsonUtils.readValue(formula, RuleManageRowPojo.class));
            }
            copies.add(copy);
        }
        return copies;
    }

    /** 规则的左右式成员、公式文本（[维度].[成员] = 右式）及右式引用的主维度以外的成员，取自规则行 */
    public static void fill(RuleDto rule, RuleManageRowPojo row) {
        List<FormulaPojo> formula = row.getFormulaPojoList();
        Map<String, Set<String>> left = new HashMap<>(8);
        left.put(row.getDimensionNumberString(), new HashSet<>(Collections.singleton(formula.get(0).getNumberString())));
        for (RuleRangePojo range : row.getRuleRangePojoList()) {
            Set<String> members = new HashSet<>(8);
            if (range.getRuleRangMemberPojoList() != null) {
                range.getRuleRangMemberPojoList().stream().map(RuleRangMemberPojo::getNumberString).forEach(members::add);
            }
            left.put(range.getNumberString(), members);
        }
        rule.setLeftMembers(left);
        List<Map<String, Set<String>>> rights = new ArrayList<>(4);
        for (FormulaPojo pojo : formula.subList(1, formula.size())) {
            if (!"member".equals(pojo.getTypeString())) {
                continue;
            }
            Map<String, Set<String>> right = new HashMap<>(4);
            right.put(row.getDimensionNumberString(), new HashSet<>(Collections.singleton(pojo.getNumberString())));
            if (pojo.getNotMainMemberList() != null) {
                for (FormulaMembPojo memb : pojo.getNotMainMemberList()) {
                    right.put(memb.getDimNumber(), new HashSet<>(Collections.singleton(memb.getNumberString())));
                }
            }
            rights.add(right);
        }
        rule.setRightMembers(rights);
        StringBuilder text = new StringBuilder();
        for (FormulaPojo pojo : formula) {
            if ("member".equals(pojo.getTypeString())) {
                text.append('[').append(row.getDimensionNumberString()).append("].[").append(pojo.getNumberString()).append(']');
                if (pojo.getNotMainMemberList() != null) {
                    for (FormulaMembPojo memb : pojo.getNotMainMemberList()) {
                        text.append(".[").append(memb.getDimNumber()).append("].[").append(memb.getNumberString()).append(']');
                        if (pojo != formula.get(0)) {
                            rule.getRightPageMembers().computeIfAbsent(memb.getDimNumber(), k -> new HashSet<>(4)).add(memb.getNumberString());
                        }
                    }
                }
            } else {
                text.append(' ').append(pojo.getValueString()).append(' ');
            }
        }
        rule.setFormulaString(text.toString().trim());
    }
}
