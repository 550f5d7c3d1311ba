package kd.epm.eb.common.enums;

/**
 * 申报模板的维度区域面板：number 为面板类型，columnCategory 为该面板中列（BaseColumn）的分类
 */
public enum ApplyDimAreaPanelEnum {
    /** 主表（表头）区域 */
    MAIN("main", "h"),
    /** 业务计划（分录）区域 */
    BIZ("biz", "e");

    private final String number;
    private final String columnCategory;

    ApplyDimAreaPanelEnum(String number, String columnCategory) {
        this.number = number;
        this.columnCategory = columnCategory;
    }

    public String getNumber() {
        return number;
    }

    public String getColumnCategory() {
        return columnCategory;
    }

    public static ApplyDimAreaPanelEnum getAreaPanelEnumByNumber(String number) {
        for (ApplyDimAreaPanelEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
