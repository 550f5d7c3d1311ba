// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.events.ChangeData: one changed value (row, old, new).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
