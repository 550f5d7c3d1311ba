package kd.epm.eb.common.analysereport.constants;

/**
 * 维度组合的适用对象；非“自身”时不能用函数类型成员与非数值度量
 */
public enum ApplicableObjectEnum {
    /** 自身 */
    Self("1");

    private final String index;

    ApplicableObjectEnum(String index) {
        this.index = index;
    }

    public static ApplicableObjectEnum getEnumByIndex(String index) {
        for (ApplicableObjectEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
