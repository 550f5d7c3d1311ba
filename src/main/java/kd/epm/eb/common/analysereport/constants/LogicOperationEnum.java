package kd.epm.eb.common.analysereport.constants;

/**
 * 公式中的运算符，key 为界面上按钮的标识
 */
public enum LogicOperationEnum {
    PLUS("plus", "+"),
    SUBTRACT("subtract", "-"),
    MULTIPLE("multiple", "*"),
    DIVIDE("divide", "/"),
    LEFT_PARENTHESES("leftparentheses", "("),
    RIGHT_PARENTHESES("rightparentheses", ")");

    private final String key;
    private final String express;

    LogicOperationEnum(String key, String express) {
        this.key = key;
        this.express = express;
    }

    public String getExpress() {
        return express;
    }

    public static LogicOperationEnum getLogicEnum(String key) {
        for (LogicOperationEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
