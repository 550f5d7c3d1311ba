package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * 冻结：顶部冻结行数、底部冻结行数、左侧冻结列数、右侧冻结列数（null 为不冻结）
 */
public class SheetFrozenInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer row;
    private final Integer trailingRow;
    private final Integer col;
    private final Integer trailingCol;

    public SheetFrozenInfo(Integer row, Integer trailingRow, Integer col, Integer trailingCol) {
        this.row = row;
        this.trailingRow = trailingRow;
        this.col = col;
        this.trailingCol = trailingCol;
    }

    public Integer getRow() {
        return row;
    }

    public Integer getTrailingRow() {
        return trailingRow;
    }

    public Integer getCol() {
        return col;
    }

    public Integer getTrailingCol() {
        return trailingCol;
    }
}
