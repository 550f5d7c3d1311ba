/*
 * Converts a dimension/member/level rule function between the editor's token list and a
 * RuleFunction whose allValues map holds "dimensionlist", "dimmember" and LEVEL.
 * convertToFormulaPojo writes: function token, "(", dimension, ",", member token or
 * nested-function tokens, ",", level token, ")". convertToFunction reads the dimension at index 2,
 * the member at index 4 and the level at size-2. The level is read from the end because a nested
 * function's tokens make the middle variable in length. A nested function in the member slot is
 * converted recursively through RuleJsUtils and stored as JSON, flagged by "childIsFun".
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public class ACTFunctionConvert implements IFunctionConvert {

    /**
     * 返回 注册函数，参数信息都存在了这个函数里，可通过 {@link RuleFunction#getAllValues()} 取得
     */
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        // 注册函数
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        // The key and display string are copied unchanged so that convertToFormulaPojo can restore
        // them.
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

        // The map is attached before it is filled, so the returned function carries every value
        // put below.
        Map<String, Object> allValues = new HashMap<>(16);
        ruleFunction.setAllVals(allValues);

        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

        // 维度
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);
        // 成员
        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
        if (functionFormulaPojo.getChildFormulaPojo() != null) {
            // 包含子函数
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            // The nested function is converted recursively and stored as JSON under "dimmember".
            // The "childIsFun" flag makes the reverse path parse it as JSON instead of a member
            // number.
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFun", "true");
            allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
        } else {
            String memberNumber = memberFormulaPojo.getNumberString();
            allValues.put("dimmember", memberNumber);
        }
        // 层次
        FormulaPojo levelFormulaPojo = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
        Integer level = Convert.toInt(levelFormulaPojo.getValueString());
        allValues.put(FunctionItemEnum.LEVEL.getKey(), level);
        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        // The rebuilt pojo gets a fresh uuid, the type "function" and newFun set to true; its tool
        // key is the function name, which convertToFunction passes to RuleFunctionFactory.
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setNewFun(Boolean.TRUE);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);
        // j1
        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);

        // c1
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllValues();

        // 维度
        String dimNumber = (String) allValues.get("dimensionlist");
        // The dimension comes from the model cache and is used without a null check, so
        // "dimensionlist" must name an existing dimension.
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);
        // c2
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        // 成员
        if (allValues.containsKey("childIsFun")) {
            // 包含子函数
            String funStr = (String) allValues.get("dimmember");
            // The nested function is rebuilt from JSON; its pojo is set as the child so that
            // convertToFunction takes the nested branch again, and its tokens are inlined in the
            // member slot.
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        } else {
            // 不包含子函数
            String memberNumber = (String) allValues.get("dimmember");
            // A member missing from the cache still yields a "member" token with only a uuid, so
            // the layout keeps its slot at index 4, but the token carries no number.
            Member member = modelCacheHelper.getMember(dimNumber, memberNumber);
            FormulaPojo memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            if (member != null) {
                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                memberFormulaPojo.setValueString(member.getName());
                memberFormulaPojo.setNumberString(member.getNumber());
            }
            memberFormulaPojo.setTypeString("member");
            subFormulaPojoList.add(memberFormulaPojo);
        }
        // c3
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
        // 层次
        Integer levelNum = (Integer) allValues.get(FunctionItemEnum.LEVEL.getKey());
        // The level is written as an indivisible text token through Convert.toStr, the counterpart
        // of the Convert.toInt parse in convertToFunction.
        FormulaPojo inDivisibleFormulaPojo = new FormulaPojo();
        inDivisibleFormulaPojo.setTypeString("indivisible");
        inDivisibleFormulaPojo.setValueString(Convert.toStr(levelNum));
        subFormulaPojoList.add(inDivisibleFormulaPojo);

        // c5
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
        return functionFormulaPojo;
    }
}
