// Stand-in for the Cosmic platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes rows from the store
// and prints "[deleted] entity id" for each.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.HostLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.store.RowFilter;

public class DeleteServiceHelper {

    /** Deletes the rows passing the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : RowFilter.select(entityName, filters, null)) {
            pks.add(row.getPkValue());
        }
        return delete(entityName, pks.toArray());
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return delete(type.getName(), pks);
    }

    /** Deletes the rows with these ids; returns how many existed. */
    public static int delete(String entityName, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            DynamicObject row = EntityStore.find(entityName, pk);
            if (row != null) {
                EntityStore.delete(entityName, pk);
                HostLog.print("deleted", entityName + " " + row.getPkValue());
                n++;
            }
        }
        return n;
    }
}
