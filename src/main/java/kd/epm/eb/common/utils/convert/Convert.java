package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;

public class Convert {

    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        BigDecimal decimal = toDecimal(value);
        return decimal == null ? null : decimal.longValue();
    }

    public static Integer toInt(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        BigDecimal decimal = toDecimal(value);
        return decimal == null ? null : decimal.intValue();
    }

    public static Boolean toBool(Object value) {
        return toBool(value, null);
    }

    public static Boolean toBool(Object value, Boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String str = value.toString().trim().toLowerCase();
        if ("true".equals(str) || "yes".equals(str) || "y".equals(str) || "1".equals(str) || "on".equals(str)) {
            return Boolean.TRUE;
        }
        if ("false".equals(str) || "no".equals(str) || "n".equals(str) || "0".equals(str) || "off".equals(str)) {
            return Boolean.FALSE;
        }
        return defaultValue;
    }

    private static BigDecimal toDecimal(Object value) {
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
