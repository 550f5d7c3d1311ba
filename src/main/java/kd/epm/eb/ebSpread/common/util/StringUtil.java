package kd.epm.eb.ebSpread.common.util;

public class StringUtil {

    public static boolean isEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }
}
