package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;

/**
 * 电子表格当前选区的起始单元格（行、列从 0 开始）
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;
    private final int startCol;

    public SpreadSelector(int startRow, int startCol) {
        this.startRow = startRow;
        this.startCol = startCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }
}
