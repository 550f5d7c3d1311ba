// Stand-in for the Cosmic platform's kd.bos.orm.ORM: the object-relational mapper over the store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Reads the rest of a DataSet into plain DynamicObjects, values by field name. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return QueryServiceHelper.toCollection("", names, rows);
    }
}
