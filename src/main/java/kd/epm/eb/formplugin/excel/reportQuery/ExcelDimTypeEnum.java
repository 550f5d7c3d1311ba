package kd.epm.eb.formplugin.excel.reportQuery;

/**
 * excel开放查询中维度的位置
 */
public enum ExcelDimTypeEnum {
    PAGE(0), ROW(1), COL(2);

    private final int index;

    ExcelDimTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
