// Part of the stand-in for the Cosmic platform's DataSet engine and its in-memory filters (kd.bos.orm.store.RowFilter):
// comparing, matching and converting the values of rows and expressions, one way for every stand-in class.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Pattern;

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

    /**
     * SQL-like comparison: null first; dates by time (with date texts); numbers by value (numeric texts and booleans
     * too); else as text.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Date || b instanceof Date) {
            Long x = millis(a);
            Long y = millis(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = numberOrNull(a);
            BigDecimal y = numberOrNull(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    /** SQL like: % any text, _ one character, the rest literally. */
    public static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    /** A flag stored as a Boolean, a number (not 0) or a text ("1", "true"). */
    public static boolean bool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    /** The time of a date, a number of milliseconds or a date text (yyyy-MM-dd[ HH:mm[:ss[.f]]]); else null. */
    private static Long millis(Object v) {
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        try {
            return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s.length() == 16 ? s + ":00" : s).getTime();
        } catch (IllegalArgumentException e) {
            return null;
        }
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
