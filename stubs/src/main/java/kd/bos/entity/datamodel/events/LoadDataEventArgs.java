// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.events.LoadDataEventArgs: a bill form loads its stored
// data entity (opened with a row id).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class LoadDataEventArgs extends EventObject {

    private final DynamicObject dataEntity;

    public LoadDataEventArgs(Object source, DynamicObject dataEntity) {
        super(source);
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
