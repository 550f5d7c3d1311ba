package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.cache.impl.Dataset;

/**
 * 多维库（Shrek）的命名
 */
public class ShrekOlapUtils {

    /** 数据集的 cube 以数据集编码命名 */
    public static String getCubeNumber(Dataset dataSet) {
        return dataSet.getNumber();
    }
}
