package kd.epm.eb.common.utils;

import java.math.BigDecimal;

public class ConvertUtils {

    /** The value as a Long; 0 when it is empty or not a number. */
    public static Long toLong(Object value) {
        return IDUtils.toLong(value);
    }

    /** The value as a BigDecimal; null when it is empty or not a number. */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String str = value.toString().trim().replace(",", "");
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
