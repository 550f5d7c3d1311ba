package kd.epm.eb.formplugin.report.excel.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * 报表引出日志（eb_reportexportlog：model、filename、reportcount、timeout 秒、creator、createtime）
 */
public class ExportLogService {

    private static final Log log = LogFactory.getLog(ExportLogService.class);
    private static final ExportLogService INSTANCE = new ExportLogService();

    public static ExportLogService getInstance() {
        return INSTANCE;
    }

    /** 记下引出日志，得到引出任务；没有要引出的报表时为 null */
    public ReportExportTaskRequest createReportExportTaskRequest(List<ReportExportDataRequest> requests, long timeout) {
        if (requests == null || requests.isEmpty()) {
            return null;
        }
        ReportExportDataRequest first = requests.get(0);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_reportexportlog");
        row.set("model", first.getModelId());
        row.set("filename", first.getFileName());
        row.set("reportcount", requests.size());
        row.set("timeout", timeout);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{row});
        log.info("report export " + row.getLong("id") + ": " + requests);
        return new ReportExportTaskRequest(row.getLong("id"), requests);
    }
}
