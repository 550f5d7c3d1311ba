package kd.epm.eb.common.utils;

import java.util.Collection;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return isEmpty(str);
    }

    public static boolean isNotBlank(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (array[i] != null) {
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }

    public static String join(Collection<?> coll, String separator) {
        return coll == null ? null : join(coll.toArray(), separator);
    }

    public static String join(Collection<?> coll, char separator) {
        return join(coll, String.valueOf(separator));
    }
}
