package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;

/**
 * 表格的一个工作表：按行、列存放单元格；取值区域的起始行、列
 */
public interface ISheet extends Serializable {

    String getSheetName();

    /** 单元格，没有时新建 */
    ECell getECell(int row, int col);

    /** 单元格，没有时为 null */
    ECell getECellNotAdd(int row, int col);

    /** 在 row 前插入 count 行（其后的行下移） */
    void insertRows(int row, int count);

    /** 在 col 前插入 count 列 */
    void insertColumns(int col, int count);

    void delRow(int row);

    void delColumn(int col);

    int getRealMaxRows();

    int getRealMaxCols();

    /** 按现有单元格重算最大列数 */
    void resetRealMaxCols();

    int getMaxColumnCount();

    int getValueAreaRowStart();

    int getValueAreaColStart();
}
