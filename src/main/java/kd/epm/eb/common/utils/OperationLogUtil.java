package kd.epm.eb.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Writes the business operation log: one row of the platform's operation log entity per operation. */
public class OperationLogUtil {

    private static final Log log = LogFactory.getLog(OperationLogUtil.class);

    /** The platform's operation log entity. */
    public static final String LOG_ENTITY = "bos_log_operation";

    public static AppLogInfo buildLogInfo(String opName, String opDescription, String bizAppId, String bizObjId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        logInfo.setBizAppID(bizAppId);
        logInfo.setBizObjID(bizObjId);
        RequestContext ctx = RequestContext.get();
        if (ctx != null) {
            logInfo.setUserID(ctx.getCurrUserId());
            logInfo.setClientIP(ctx.getLoginIP());
        }
        logInfo.setOpTime(new Date());
        return logInfo;
    }

    public static void log(String bizAppId, String bizObjId, String opName, String opDescription) {
        log(buildLogInfo(opName, opDescription, bizAppId, bizObjId));
    }

    public static void log(AppLogInfo logInfo) {
        if (logInfo == null) {
            return;
        }
        try {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            row.set("bizappid", logInfo.getBizAppID());
            row.set("bizobjid", logInfo.getBizObjID());
            row.set("opname", logInfo.getOpName());
            row.set("opdescription", logInfo.getOpDescription());
            row.set("user", logInfo.getUserID());
            row.set("optime", logInfo.getOpTime() == null ? new Date() : logInfo.getOpTime());
            row.set("clientip", logInfo.getClientIP());
            SaveServiceHelper.save(new DynamicObject[]{row});
        } catch (RuntimeException e) {
            // an operation never fails because its log could not be written
            log.error(e);
        }
    }
}
