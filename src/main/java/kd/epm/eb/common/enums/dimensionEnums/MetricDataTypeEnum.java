package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 度量成员的数据类型（epm_metricmembertree.datatype）；文本、日期、枚举等为非数值类型
 */
public enum MetricDataTypeEnum {
    /** 货币 */
    CURRENCY("1"),
    /** 非货币数值 */
    NONMONETARY("2"),
    /** 比率 */
    RATE("3");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** 是否为数值类型（货币、非货币、比率） */
    public static boolean isNumber(String index) {
        return CURRENCY.index.equals(index) || NONMONETARY.index.equals(index) || RATE.index.equals(index);
    }
}
