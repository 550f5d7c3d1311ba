package kd.epm.eb.common.enums.template;

/**
 * 动态标题列的拆分方式；不拆分时没有拆分数
 */
public enum TitleSplitTypeEnum {
    /** 不拆分 */
    NONE("0");

    private final String type;

    TitleSplitTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
