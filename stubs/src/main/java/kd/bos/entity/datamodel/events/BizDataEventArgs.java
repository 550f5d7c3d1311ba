// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.events.BizDataEventArgs: a form makes its new data; a
// plug-in may give the data entity itself.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class BizDataEventArgs extends EventObject {

    private DynamicObject dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
