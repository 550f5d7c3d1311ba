package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 按函数名注册函数，或从函数的 JSON（SerializationUtils.toJsonString 的结果）还原
 */
public class RuleFunctionFactory {

    public static RuleFunction getFunction(String functionName) {
        return new RuleFunction(functionName);
    }

    @SuppressWarnings("unchecked")
    public static RuleFunction fromJsonString(String json) {
        Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
        RuleFunction function = getFunction((String) map.get("functionName"));
        function.setFunctionKey((String) map.get("functionKey"));
        function.setFunctionShowStr((String) map.get("functionShowStr"));
        Map<String, Object> values = (Map<String, Object>) map.get("allValues");
        if (values != null) {
            function.setAllVals(values);
        }
        return function;
    }
}
