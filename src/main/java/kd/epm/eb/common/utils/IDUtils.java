package kd.epm.eb.common.utils;

import java.math.BigDecimal;

public class IDUtils {

    public static Long toLong(Object obj) {
        if (obj == null) {
            return 0L;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        String str = obj.toString().trim();
        if (str.isEmpty() || "null".equalsIgnoreCase(str)) {
            return 0L;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(str).longValue();
            } catch (NumberFormatException ex) {
                return 0L;
            }
        }
    }

    public static String toString(Object obj) {
        return obj == null ? "" : String.valueOf(toLong(obj));
    }

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isNull(id);
    }

    public static boolean equals(Long id1, Long id2) {
        return id1 == null ? id2 == null : id1.equals(id2);
    }
}
