package kd.epm.eb.common.analysereport.constants;

/**
 * 维度组合（指标）的录入方式：指标录入（账户、度量及各维度成员），或公式录入（引用其它维度组合的公式）
 */
public enum DimGroupTypeEnum {
    NUMBER("1"),
    FORMULA("2");

    private final String index;

    DimGroupTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static DimGroupTypeEnum getDimGroupEnumByIndex(String index) {
        for (DimGroupTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
