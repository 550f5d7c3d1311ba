package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 表格中维度成员的显示方式
 */
public enum MemberDisplayTypeEnum {
    /** 名称 */
    NAME(0),
    /** 编码 */
    NUMBER(1),
    /** 名称和编码 */
    NAMEANDNUMBER(2),
    /** 简称 */
    SIMPLENAME(3),
    /** 简称和编码 */
    SIMNAMENUMBER(4),
    /** 长名称 */
    LONGNAME(5),
    /** 长编码 */
    LONGNUMBER(6),
    /** 长名称和编码 */
    LONGNAMENUMBER(7);

    private final int index;

    MemberDisplayTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
