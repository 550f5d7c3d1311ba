// Stand-in for the Cosmic platform's kd.bos.entity.EntityType: an entity (or entry) type of the data model.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }
}
