package kd.epm.eb.common.utils.base;

import java.math.BigDecimal;

public class ObjUtils {

    public static Long getLong(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        String str = obj.toString().trim();
        if (str.isEmpty() || "null".equalsIgnoreCase(str)) {
            return null;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return new BigDecimal(str).longValue();
        }
    }

    public static String getString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public static boolean nullOrZero(Long value) {
        return value == null || value == 0L;
    }

    public static boolean notNullOrZero(Long value) {
        return !nullOrZero(value);
    }
}
