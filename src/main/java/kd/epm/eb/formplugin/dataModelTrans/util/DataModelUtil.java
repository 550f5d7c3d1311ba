package kd.epm.eb.formplugin.dataModelTrans.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;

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

    /** 引入日志的一行（eb_datamodelimportlog）：引入的文件、目标体系，出问题的表单、类别及说明；由调用方保存 */
    public static DynamicObject createErrLog(DataModelImportParam param, String meteName, String type, String info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_datamodelimportlog");
        log.set("filename", param.getFileName());
        log.set("model", param.getToModelID());
        log.set("metename", meteName);
        log.set("type", type);
        log.set("info", info);
        log.set("createtime", TimeServiceHelper.now());
        return log;
    }
}
