package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 注册函数：参数值都存在 allValues 里
 */
public class RuleFunction implements IRuleFunction, Serializable {

    private static final long serialVersionUID = 1L;

    private final String functionName;
    private String functionKey;
    private String functionShowStr;
    private Map<String, Object> allVals = new HashMap<>(8);

    public RuleFunction(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    @Override
    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String getFunctionShowStr() {
        return functionShowStr;
    }

    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    @Override
    public Map<String, Object> getAllValues() {
        return allVals;
    }

    public void setAllVals(Map<String, Object> allVals) {
        this.allVals = allVals;
    }
}
