package kd.epm.eb.formplugin.dataModelTrans.util;

import kd.bos.logging.Log;

/**
 * 体系引入引出的公共方法
 */
public class DataModelUtil {

    private static final String LOG_PREFIX = "DataModelTrans: ";

    /** 记录引入引出过程的一步 */
    public static void doLog(String message, Log log) {
        if (log != null) {
            log.info(LOG_PREFIX + message + " [" + Thread.currentThread().getName() + "]");
        }
    }
}
