package kd.epm.eb.common.analysereport.constants;

/**
 * 判断条件右值的类型：固定值（数值），否则为维度组合
 */
public enum ConditionCompareType {
    /** 固定值 */
    FIXDATA("fixdata");

    private final String value;

    ConditionCompareType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
