// Stand-in for the Cosmic platform's kd.bos.entity.property.MulBasedataProp: a multi-select reference field; its value
// is a MulBasedataDynamicObjectCollection whose rows hold the referenced rows under "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
