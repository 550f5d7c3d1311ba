// Stand-in for the Cosmic platform's kd.bos.entity.property.EntryProp: an entry (child rows) field; its value is a
// DynamicObjectCollection of rows of the item type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
