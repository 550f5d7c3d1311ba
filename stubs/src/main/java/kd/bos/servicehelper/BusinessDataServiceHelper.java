// Stand-in for the Cosmic platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads whole entity rows from the
// store (kd.bos.orm.store.EntityStore) as private copies, references refreshed, entries included. The platform loads
// only the selected properties; the stand-in gives every stored property. The "cache" variants read the same store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.store.RowFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityStore.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = RowFilter.select(entityName, filters, orderBy);
        DynamicObject[] out = new DynamicObject[rows.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = EntityStore.copy(rows.get(i));
        }
        return out;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return byPks(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPks(pks, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : load(entityName, selectProperties, filters)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    private static Map<Object, DynamicObject> byPks(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject row = EntityStore.find(entityName, pk);
                if (row != null) {
                    map.put(row.getPkValue(), EntityStore.copy(row));
                }
            }
        }
        return map;
    }

    /** The row with this primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = EntityStore.find(entityName, pk);
        return row == null ? null : EntityStore.copy(row);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The first row passing the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = RowFilter.select(entityName, filters, null);
        return rows.isEmpty() ? null : EntityStore.copy(rows.get(0));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
