// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.RowDataEntity: an entry row and its index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {

    private final int rowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
