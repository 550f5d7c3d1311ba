package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

/**
 * GetAttribute(维度,成员,属性)，成员可为子函数
 */
public class GABFunctionConvert extends CHDFunctionConvert {

    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        IRuleFunction ruleFunction = super.convertToFunction(modelCacheHelper, functionFormulaPojo);
        // 属性
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        ruleFunction.getAllValues().put(FunctionItemEnum.ATTRIBUTE.getKey(), subFormulaPojoList.get(subFormulaPojoList.size() - 2).getNumberString());
        return ruleFunction;
    }

    @Override
    void addAfterMember(IModelCacheHelper modelCacheHelper, Map<String, Object> allValues, FormulaPojo functionFormulaPojo) {
        functionFormulaPojo.getSubFormulaPojoList().addAll(RuleJsUtils.getTextFormulaPojoList(","));
        addAttribute(modelCacheHelper, allValues, functionFormulaPojo);
    }
}
