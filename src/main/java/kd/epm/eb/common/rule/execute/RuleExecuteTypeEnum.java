package kd.epm.eb.common.rule.execute;

/**
 * 规则执行的触发方式
 */
public enum RuleExecuteTypeEnum {
    /** 数据变动后重复计算读取它的规则 */
    REPEAT_CALC("repeat_calc");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
