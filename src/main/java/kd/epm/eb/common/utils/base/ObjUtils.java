package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ObjUtils {

    public static Long getLong(Object obj) {
        return Convert.toLong(obj);
    }

    public static String getString(Object obj) {
        return Convert.toStr(obj);
    }

    public static boolean nullOrZero(Long value) {
        return IDUtils.isNull(value);
    }

    public static boolean notNullOrZero(Long value) {
        return !nullOrZero(value);
    }
}
