// Part of the stand-in for the Cosmic platform's DataSet engine: comparing values of rows and expressions.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public final class Values {
    private Values() {
    }

    /** A value that equals another key exactly when the values are equal (numbers by value, 5L and "5" alike). */
    public static Object key(Object v) {
        BigDecimal n = numberOrNull(v);
        if (n != null) return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
        if (v instanceof Date) return ((Date) v).getTime();
        return v == null ? null : v.toString();
    }

    /** SQL-like comparison: numbers by value (numeric strings and booleans too), dates by time, else as text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = numberOrNull(a);
            BigDecimal y = numberOrNull(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static long time(Object v) {
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s).getTime();
    }

    private static BigDecimal numberOrNull(Object v) {
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
