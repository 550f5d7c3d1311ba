// Stand-in for the Cosmic platform's kd.bos.orm.query.QFilterUtil: helpers on filter values.
package kd.bos.orm.query;

import java.util.LinkedHashSet;

import kd.bos.orm.store.RowFilter;

public class QFilterUtil {

    /** The distinct values of an "in" value (a collection, an array or one value), in order. */
    public static Object[] getWithoutDuplicateInValues(Object value) {
        return value == null ? null : new LinkedHashSet<Object>(RowFilter.list(value)).toArray();
    }
}
