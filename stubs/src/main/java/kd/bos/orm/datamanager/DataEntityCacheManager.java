// Stand-in for the Cosmic platform's kd.bos.orm.datamanager.DataEntityCacheManager: the cache of loaded rows of an
// entity type. The stand-in's loads read the store directly, so nothing is ever cached and there is nothing to remove.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByDt() {
    }

    public void removeByFilterDt() {
    }
}
