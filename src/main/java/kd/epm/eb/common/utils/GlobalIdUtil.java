package kd.epm.eb.common.utils;

import kd.bos.db.DB;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genGlobalLongId();
        }
        return ids;
    }

    /** A new global id written in base 36 (digits and upper-case letters). */
    public static String genStringId() {
        return Long.toString(DB.genGlobalLongId(), 36).toUpperCase();
    }
}
