package kd.epm.eb.common.applybill;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

/**
 * 申报单一个分录建列时的上下文：分录序号与主表格的列
 */
public class ColumnsContext {

    private final int entitySeq;
    private final List<BaseColumn> mainColumns = new ArrayList<>(16);

    public ColumnsContext(int entitySeq) {
        this.entitySeq = entitySeq;
    }

    public int getEntitySeq() {
        return entitySeq;
    }

    public List<BaseColumn> getMainColumns() {
        return mainColumns;
    }
}
