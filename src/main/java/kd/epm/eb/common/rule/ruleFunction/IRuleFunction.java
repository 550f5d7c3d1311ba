package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

/**
 * 规则中的一个函数：函数名、在公式中的标识、显示的文本，及其参数值（按编辑界面字段的 key）
 */
public interface IRuleFunction {

    String getFunctionName();

    String getFunctionKey();

    String getFunctionShowStr();

    Map<String, Object> getAllValues();
}
