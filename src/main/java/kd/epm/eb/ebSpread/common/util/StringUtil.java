package kd.epm.eb.ebSpread.common.util;

import kd.epm.eb.common.utils.StringUtils;

public class StringUtil {

    public static boolean isEmptyString(String str) {
        return StringUtils.isEmpty(str);
    }
}
