package kd.epm.eb.business.billimpexp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;

/**
 * 引入文件中一个待回填的基础资料单元格：所在行对象、列、填写的编码、Excel 行号及所属单据序号
 */
public class BaseDataCell {

    private final DynamicObject rowObj;
    private final BaseDataCol col;
    private final String number;
    private final int rowIndex;
    private final int billSeq;

    public BaseDataCell(DynamicObject rowObj, BaseDataCol col, String number, int rowIndex, int billSeq) {
        this.rowObj = rowObj;
        this.col = col;
        this.number = number;
        this.rowIndex = rowIndex;
        this.billSeq = billSeq;
    }

    public DynamicObject getRowObj() {
        return rowObj;
    }

    public BaseDataCol getCol() {
        return col;
    }

    public String getNumber() {
        return number;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getBillSeq() {
        return billSeq;
    }
}
