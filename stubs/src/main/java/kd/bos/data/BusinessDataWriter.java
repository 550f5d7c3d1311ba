// Stand-in for the Cosmic platform's kd.bos.data.BusinessDataWriter: only what this product's plug-ins call.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

/** Writes data entities straight to the store (no operation, no validation). */
public class BusinessDataWriter {
    public static void save(DynamicObjectType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            DynamicObject row = (DynamicObject) o;
            EntityStore.save(row);
            HostLog.print("saved", type.getName() + " " + row.getPkValue());
        }
    }
}
