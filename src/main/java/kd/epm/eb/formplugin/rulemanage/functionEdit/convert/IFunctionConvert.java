package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/**
 * 规则函数与其在公式中的形式（前端的 FormulaPojo）互转；实现类名为 函数简称 + FunctionConvert，由 RuleJsUtils 按函数取
 */
public interface IFunctionConvert {

    IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo);

    FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction);
}
