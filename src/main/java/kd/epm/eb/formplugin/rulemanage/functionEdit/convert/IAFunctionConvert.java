package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

/**
 * IsAttribute(维度,属性,属性值)，属性值可为子函数
 */
public class IAFunctionConvert extends CHDFunctionConvert {

    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        RuleFunction ruleFunction = toFunction(functionFormulaPojo);
        Map<String, Object> allValues = ruleFunction.getAllValues();
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        // 属性
        allValues.put(FunctionItemEnum.ATTRIBUTE.getKey(), subFormulaPojoList.get(4).getNumberString());
        // 属性值
        putValue(modelCacheHelper, functionFormulaPojo.getChildFormulaPojoByAttributeVal(), "childIsFunByAttributeVal",
                FunctionItemEnum.ATTRIBUTEVAL.getKey(), subFormulaPojoList.get(subFormulaPojoList.size() - 2), allValues);
        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        Map<String, Object> allValues = ruleFunction.getAllValues();
        FormulaPojo functionFormulaPojo = toFormulaPojo(modelCacheHelper, ruleFunction);
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        MemberPropCache memberPropCache = addAttribute(modelCacheHelper, allValues, functionFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
        // 属性值
        String attributeval = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        if (allValues.containsKey("childIsFunByAttributeVal")) {
            functionFormulaPojo.setChildFormulaPojoByAttributeVal(addChildFunction(modelCacheHelper, attributeval, subFormulaPojoList));
        } else {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue((String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey()),
                    (String) allValues.get(FunctionItemEnum.ATTRIBUTE.getKey()), attributeval);
            if (propertyValue != null) {
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(propertyValue.getName(), propertyValue.getNumber()));
            }
        }
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
        return functionFormulaPojo;
    }
}
