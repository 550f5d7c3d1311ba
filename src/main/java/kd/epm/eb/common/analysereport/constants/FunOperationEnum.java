package kd.epm.eb.common.analysereport.constants;

/**
 * 公式中的函数，key 为界面上按钮的标识，express 为函数在公式中的写法（含左括号）
 */
public enum FunOperationEnum {
    ABS("abs", "ABS(");

    private final String key;
    private final String express;

    FunOperationEnum(String key, String express) {
        this.key = key;
        this.express = express;
    }

    public String getIndex() {
        return key;
    }

    public String getExpress() {
        return express;
    }

    public static FunOperationEnum getFunctionEnumByKey(String key) {
        for (FunOperationEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
