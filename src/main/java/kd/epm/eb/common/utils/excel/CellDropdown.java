package kd.epm.eb.common.utils.excel;

import java.io.Serializable;

/**
 * 单元格区域（行、列从 0 开始，含首尾）的下拉选项
 */
public class CellDropdown implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int firstRow;
    private final int lastRow;
    private final int firstCol;
    private final int lastCol;
    private final String[] items;

    public CellDropdown(int firstRow, int lastRow, int firstCol, int lastCol, String[] items) {
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.firstCol = firstCol;
        this.lastCol = lastCol;
        this.items = items;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getLastCol() {
        return lastCol;
    }

    public String[] getItems() {
        return items;
    }
}
