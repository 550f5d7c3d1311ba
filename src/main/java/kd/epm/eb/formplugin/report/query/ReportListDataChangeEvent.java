package kd.epm.eb.formplugin.report.query;

import java.util.Map;

/**
 * 报表查询的数据变了：各状态（ReportQueryStatusEnum 的编码）下的报表数
 */
public class ReportListDataChangeEvent {

    private final Map<String, Integer> statusMap;

    public ReportListDataChangeEvent(Map<String, Integer> statusMap) {
        this.statusMap = statusMap;
    }

    public Map<String, Integer> getStatusMap() {
        return statusMap;
    }
}
