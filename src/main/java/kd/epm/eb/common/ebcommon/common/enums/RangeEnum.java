package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 成员范围的保存值：与 {@link kd.epm.eb.common.enums.RangeEnum} 同一套范围，按范围值命名
 */
public enum RangeEnum {
    /** 成员及其所有下级 */
    VALUE_50(kd.epm.eb.common.enums.RangeEnum.ALL);

    private final kd.epm.eb.common.enums.RangeEnum range;

    RangeEnum(kd.epm.eb.common.enums.RangeEnum range) {
        this.range = range;
    }

    public int getValue() {
        return range.getValue();
    }
}
