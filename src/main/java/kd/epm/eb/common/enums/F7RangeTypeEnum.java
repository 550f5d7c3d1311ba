package kd.epm.eb.common.enums;

/**
 * 成员范围 F7 的范围选项类型
 */
public enum F7RangeTypeEnum {
    /** 精简的范围选项 */
    MINI
}
