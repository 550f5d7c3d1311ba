package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 度量维度的预置成员（成员编码即枚举名）
 */
public enum PreMetricEnum {
    /** 金额 */
    Money
}
