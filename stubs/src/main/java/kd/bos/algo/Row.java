// Stand-in for the Cosmic platform's kd.bos.algo.Row: only what this product's plug-ins call.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.impl.Values;

/** One row of a DataSet: values by field index or name (case-insensitive), typed getters convert. */
public interface Row {
    RowMeta getRowMeta();

    Object get(int index);

    default Object get(String field) {
        return get(getRowMeta().getFieldIndex(field));
    }

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        BigDecimal v = number(get(field));
        return v == null ? null : v.longValue();
    }

    default Integer getInteger(String field) {
        BigDecimal v = number(get(field));
        return v == null ? null : v.intValue();
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Values.bool(v);
    }

    default Date getDate(String field) {
        Object v = get(field);
        if (v == null || v instanceof Date) return (Date) v;
        if (v instanceof Number) return new Date(((Number) v).longValue());
        String s = v.toString().trim();
        return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }

    static BigDecimal number(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
