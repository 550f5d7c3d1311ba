// Stand-in for the Cosmic platform's kd.bos.entity.EntityMetadataCache: there is no form metadata; an entity's type
// is the one its stored rows share (kd.bos.orm.store.EntityStore.type).
package kd.bos.entity;

import kd.bos.orm.store.EntityStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityStore.type(entityNumber);
    }
}
