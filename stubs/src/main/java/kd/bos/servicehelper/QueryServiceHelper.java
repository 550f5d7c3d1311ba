// Stand-in for the Cosmic platform's kd.bos.servicehelper.QueryServiceHelper: queries over the stored rows
// (kd.bos.orm.store.RowFilter): selectFields such as "id, number, model.id, model.number as modelnumber" give plain
// values (a reference its id, a multi-language text its current-language text) under the alias or the path itself;
// entry fields ("entryentity.member") give one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.store.RowFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /** top <= 0: every row. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                                int top) {
        RowFilter.Result result = RowFilter.query(entityName, selectFields, filters, orderBy, top);
        return toCollection(entityName, result.names, result.rows);
    }

    /** Plain rows as a collection of DynamicObjects of a query type named after the entity. */
    public static DynamicObjectCollection toCollection(String entityName, String[] names, List<Object[]> rows) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : names) {
            type.addProperty(new DynamicProperty(name, Object.class));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Object[] values : rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                row.values().put(names[i], values[i]);
            }
            out.add(row);
        }
        return out;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return EntityStore.find(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !RowFilter.select(entityName, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    /** top <= 0: every row. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        RowFilter.Result result = RowFilter.query(entityName, selectFields, filters, orderBy, top);
        return new ListDataSet(result.names, result.rows);
    }

    /** top <= 0: every key. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : RowFilter.select(entityName, filters, orderBy)) {
            if (top > 0 && pks.size() >= top) {
                break;
            }
            pks.add(row.getPkValue());
        }
        return pks;
    }
}
