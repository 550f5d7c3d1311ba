package kd.epm.eb.common.applybill.exportcol;

import java.io.Serializable;

import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;

/**
 * 申报单导出的一列：列标识（维度列为维度编码）、标题与列类型
 */
public class BaseExportCol implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final ColumnEnum rowType;

    public BaseExportCol(String number, String name, ColumnEnum rowType) {
        this.number = number;
        this.name = name;
        this.rowType = rowType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public ColumnEnum getRowType() {
        return rowType;
    }
}
