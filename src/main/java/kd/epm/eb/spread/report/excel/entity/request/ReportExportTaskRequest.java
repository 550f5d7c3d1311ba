package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.List;

/**
 * 一次报表引出任务：其引出日志与要引出的报表
 */
public class ReportExportTaskRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long exportLogId;
    private final List<ReportExportDataRequest> dataRequests;

    public ReportExportTaskRequest(Long exportLogId, List<ReportExportDataRequest> dataRequests) {
        this.exportLogId = exportLogId;
        this.dataRequests = dataRequests;
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    public List<ReportExportDataRequest> getDataRequests() {
        return dataRequests;
    }
}
