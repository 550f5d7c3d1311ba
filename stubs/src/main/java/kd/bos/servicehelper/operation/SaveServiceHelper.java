// Stand-in for the Cosmic platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes rows to the store
// (inserted or replaced by id; a row without id gets one from the sequence) and prints "[saved] entity id".
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

public class SaveServiceHelper {

    /** Saves the rows (their ids are set on them) and returns them. */
    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            EntityStore.save(row);
            HostLog.print("saved", row.getDynamicObjectType().getName() + " " + row.getPkValue());
        }
        return rows;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }
}
