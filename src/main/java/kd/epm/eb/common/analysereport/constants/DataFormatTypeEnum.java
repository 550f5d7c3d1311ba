package kd.epm.eb.common.analysereport.constants;

/**
 * 维度组合的数据格式：数值或百分比，各有其精度字段
 */
public enum DataFormatTypeEnum {
    NUMBER("1", "digit_number"),
    RATE("2", "digit_rate");

    private final String index;
    private final String referDigitKey;

    DataFormatTypeEnum(String index, String referDigitKey) {
        this.index = index;
        this.referDigitKey = referDigitKey;
    }

    public String getIndex() {
        return index;
    }

    /** 该格式的精度字段 */
    public String getReferDigitKey() {
        return referDigitKey;
    }
}
