// Stand-in for the Cosmic platform's kd.bos.servicehelper.MetadataServiceHelper: the entity types (see
// EntityMetadataCache; there is no form metadata).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.store.EntityStore;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityStore.type(entityNumber);
    }
}
