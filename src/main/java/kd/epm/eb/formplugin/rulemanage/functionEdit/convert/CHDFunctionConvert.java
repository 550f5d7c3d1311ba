package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

/**
 * Children(维度,成员)，成员可为子函数；其维度、成员的转换也供 GetAttribute、IsAttribute 的转换器用
 */
public class CHDFunctionConvert implements IFunctionConvert {

    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        RuleFunction ruleFunction = toFunction(functionFormulaPojo);
        // 成员
        putValue(modelCacheHelper, functionFormulaPojo.getChildFormulaPojo(), "childIsFun", FunctionItemEnum.DIMEMBER.getKey(),
                functionFormulaPojo.getSubFormulaPojoList().get(4), ruleFunction.getAllValues());
        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        FormulaPojo functionFormulaPojo = toFormulaPojo(modelCacheHelper, ruleFunction);
        addMember(modelCacheHelper, ruleFunction.getAllValues(), functionFormulaPojo);
        addAfterMember(modelCacheHelper, ruleFunction.getAllValues(), functionFormulaPojo);
        functionFormulaPojo.getSubFormulaPojoList().addAll(RuleJsUtils.getTextFormulaPojoList(")"));
        return functionFormulaPojo;
    }

    /**
     * 成员后的参数，Children 没有
     */
    void addAfterMember(IModelCacheHelper modelCacheHelper, Map<String, Object> allValues, FormulaPojo functionFormulaPojo) {
    }

    /**
     * 注册函数及其维度，参数信息都存在了这个函数里，可通过 {@link RuleFunction#getAllValues()} 取得
     */
    RuleFunction toFunction(FormulaPojo functionFormulaPojo) {
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        Map<String, Object> allValues = new HashMap<>(16);
        ruleFunction.setAllVals(allValues);
        // 维度
        allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), functionFormulaPojo.getSubFormulaPojoList().get(2).getNumberString());
        return ruleFunction;
    }

    /**
     * 参数值：子函数（存其 JSON 及标记 flag），否则公式中该项的编码
     */
    void putValue(IModelCacheHelper modelCacheHelper, FormulaPojo childFormulaPojo, String flag, String key, FormulaPojo valueFormulaPojo,
            Map<String, Object> allValues) {
        if (childFormulaPojo != null) {
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put(flag, "true");
            allValues.put(key, SerializationUtils.toJsonString(childFun));
        } else {
            allValues.put(key, valueFormulaPojo.getNumberString());
        }
    }

    /**
     * 函数在公式中的开头：@函数名(维度,
     */
    FormulaPojo toFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setNewFun(Boolean.TRUE);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(ruleFunction.getFunctionKey());
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);
        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
        // 维度
        Dimension dimension = modelCacheHelper.getDimension((String) ruleFunction.getAllValues().get(FunctionItemEnum.DIMENSIONLIST.getKey()));
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
        return functionFormulaPojo;
    }

    void addMember(IModelCacheHelper modelCacheHelper, Map<String, Object> allValues, FormulaPojo functionFormulaPojo) {
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        String memberString = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
        if (allValues.containsKey("childIsFun")) {
            // 包含子函数
            functionFormulaPojo.setChildFormulaPojo(addChildFunction(modelCacheHelper, memberString, subFormulaPojoList));
        } else {
            Member member = modelCacheHelper.getMember((String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey()), memberString);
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
    }

    /**
     * 参数值为子函数（其 JSON）时，把子函数的各项加进公式，返回子函数
     */
    FormulaPojo addChildFunction(IModelCacheHelper modelCacheHelper, String funStr, List<FormulaPojo> subFormulaPojoList) {
        FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, RuleFunctionFactory.fromJsonString(funStr));
        subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        return childFormulaPojo;
    }

    /**
     * 属性：维度上的自定义属性，显示其名称
     */
    MemberPropCache addAttribute(IModelCacheHelper modelCacheHelper, Map<String, Object> allValues, FormulaPojo functionFormulaPojo) {
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        CustomProperty property = memberPropCache.getProperty((String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey()),
                (String) allValues.get(FunctionItemEnum.ATTRIBUTE.getKey()));
        List<FormulaPojo> propertyTextFormulaPojoList = RuleJsUtils.getTextFormulaPojoList(property.getName(), property.getNumber());
        functionFormulaPojo.getSubFormulaPojoList().addAll(propertyTextFormulaPojoList);
        functionFormulaPojo.setAttributePojo(propertyTextFormulaPojoList.get(0));
        return memberPropCache;
    }
}
