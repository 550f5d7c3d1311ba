package kd.epm.eb.common.applyTemplate.constants;

/**
 * 申报模板列在单据上的编辑属性
 */
public enum ColCfgPropEnum {
    READ("1"),
    WRITE("2"),
    READONLY("1"),
    HIDE("3"),
    /** 汇总属性：上级行取汇总值 */
    AGGREGATE("1");

    private final String value;

    ColCfgPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
