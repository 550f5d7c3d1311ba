package kd.epm.eb.spread.template.spreadmanager.hander;

import java.io.Serializable;

/**
 * 合并单元格：起始行、列及所占行数、列数
 */
public class ESpanInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;
    private final int col;
    private final int rowcount;
    private final int colcount;

    public ESpanInfo(int row, int col, int rowcount, int colcount) {
        this.row = row;
        this.col = col;
        this.rowcount = rowcount;
        this.colcount = colcount;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getRowcount() {
        return rowcount;
    }

    public int getColcount() {
        return colcount;
    }
}
