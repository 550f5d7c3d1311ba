package kd.epm.eb.common.utils;

import java.util.Collections;

/**
 * 批量 SQL 的拼接
 */
public class SqlBatchUtils {

    /** in 条件的参数占位：n 个以逗号分隔的 ? */
    public static String getBatchParamsSql(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }
}
