// Stand-in for the Cosmic platform's kd.bos.orm.ORM: the object-relational mapper over the store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Reads the rest of a DataSet into plain DynamicObjects, values by field name. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection rows = QueryServiceHelper.toCollection("", dataSet.getRowMeta().getFieldNames(),
                ListDataSet.rowsOf(dataSet));
        dataSet.close();
        return rows;
    }
}
