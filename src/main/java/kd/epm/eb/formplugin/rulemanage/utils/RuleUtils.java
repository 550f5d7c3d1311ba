package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.service.LeafFeature;

/**
 * 规则编辑的公共处理：执行范围选项、规则行的左侧科目、成员条件与公式成员的转换
 */
public class RuleUtils {

    /** 执行范围选项：名称 -> 选项，按 明细、非明细、都适用 的顺序 */
    public static Map<String, ExecuterangePojo> getExecuterangePojoMap() {
        Map<String, ExecuterangePojo> map = new LinkedHashMap<>(4);
        String[] labels = {ResManager.loadKDString("仅明细", "RuleUtils_0", "epm-eb-formplugin"),
                ResManager.loadKDString("仅非明细", "RuleUtils_1", "epm-eb-formplugin"),
                ResManager.loadKDString("都适用", "RuleUtils_2", "epm-eb-formplugin")};
        for (LeafFeature feature : LeafFeature.values()) {
            ExecuterangePojo pojo = new ExecuterangePojo();
            pojo.setValueString(feature.name());
            pojo.setLabelString(labels[feature.ordinal()]);
            pojo.setDisabledBoolean(false);
            map.put(feature.name(), pojo);
        }
        return map;
    }

    public static List<ExecuterangePojo> getExecuterangePojoList() {
        return new ArrayList<>(getExecuterangePojoMap().values());
    }

    /** 规则行的缺省执行范围：第一个可选的 */
    public static String defaultExecuterangeString(RuleManageRowPojo ruleManageRowPojo) {
        for (ExecuterangePojo pojo : ruleManageRowPojo.getExecuterangePojoList()) {
            if (!Boolean.TRUE.equals(pojo.getDisabledBoolean())) {
                return pojo.getValueString();
            }
        }
        return LeafFeature.LEAF.name();
    }

    /** 规则行左侧（被赋值方）的科目：规则维度为科目时取公式的第一个成员，否则取规则范围中科目的第一个成员 */
    public static String getLeftAccountNumberString(RuleManageRowPojo ruleManageRowPojo) {
        String account = SysDimensionEnum.Account.getNumber();
        if (account.equals(ruleManageRowPojo.getDimensionNumberString())) {
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            return formulaPojoList == null || formulaPojoList.isEmpty() ? null : formulaPojoList.get(0).getNumberString();
        }
        for (RuleRangePojo rangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
            List<RuleRangMemberPojo> members = rangePojo.getRuleRangMemberPojoList();
            if (account.equals(rangePojo.getNumberString()) && members != null && !members.isEmpty()) {
                return members.get(0).getNumberString();
            }
        }
        return null;
    }

    /** 成员条件转为公式中的成员（编码.范围），以逗号分隔 */
    public static List<FormulaPojo> convertMemberConditionListToFormulaPojoList(IModelCacheHelper modelCacheHelper,
            String dimNumber, List<MemberCondition> memberConditionList) {
        List<FormulaPojo> list = new ArrayList<>(memberConditionList.size() * 2);
        for (MemberCondition condition : memberConditionList) {
            if (!list.isEmpty()) {
                list.addAll(RuleJsUtils.getTextFormulaPojoList(","));
            }
            RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(condition.getRange()));
            Member member = modelCacheHelper.getMember(dimNumber, condition.getNumber());
            FormulaPojo pojo = new FormulaPojo();
            pojo.setUuidString(StrUtils.getSimpleUuidIdString());
            pojo.setTypeString("member");
            pojo.setMainMemberIdString(member == null ? null : ObjUtils.getString(member.getId()));
            pojo.setNumberString(condition.getNumber() + "." + range.getNumber());
            pojo.setValueString(condition.getName() + "." + range.getNumber());
            pojo.setRemoveBoolean(condition.getRemoveBoolean());
            list.add(pojo);
        }
        return list;
    }

    /** 前端当前选中的规则行 */
    public static RuleManageRowPojo getFocusRuleManageRowPojo(ModelPojo modelPojo) {
        return getFocusRuleManageRowPojo(modelPojo.getFocusIdString(), modelPojo);
    }

    /** 规则行（按 id） */
    public static RuleManageRowPojo getFocusRuleManageRowPojo(String idString, ModelPojo modelPojo) {
        for (RuleManageRowPojo row : modelPojo.getRuleManageRowPojoList()) {
            if (idString != null && idString.equals(row.getIdString())) {
                return row;
            }
        }
        return null;
    }

    /** 规则右式成员所指定的其他维度成员：这些维度须在规则的适用范围中 */
    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(Long modelIdLong, String dimNumber,
            RuleManageRowPojo ruleManageRowPojo) {
        List<CheckRangeItemPojo> list = new ArrayList<>(8);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        for (FormulaPojo formulaPojo : formulaPojoList.subList(1, formulaPojoList.size())) {
            if (!"member".equals(formulaPojo.getTypeString()) || formulaPojo.getNotMainMemberList() == null) {
                continue;
            }
            for (FormulaMembPojo membPojo : formulaPojo.getNotMainMemberList()) {
                if (!membPojo.getDimNumber().equals(dimNumber)) {
                    CheckRangeItemPojo item = new CheckRangeItemPojo();
                    item.setFormulaPojo(formulaPojo);
                    item.setFormulaMembPojo(membPojo);
                    list.add(item);
                }
            }
        }
        return list;
    }
}
