// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection: the value of a
// multi-select reference field: rows whose "fbasedataid" holds the referenced DynamicObject.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
