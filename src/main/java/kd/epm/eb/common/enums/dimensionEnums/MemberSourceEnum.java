package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度成员的来源（membersource）；0 为用户新增的普通成员
 */
public enum MemberSourceEnum {
    /** 系统预置 */
    PRESET("1"),
    /** 分析视图中新增 */
    ANALYZE_VIEW("2");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
