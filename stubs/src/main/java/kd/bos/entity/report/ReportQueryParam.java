// Stand-in for the Cosmic platform's kd.bos.entity.report.ReportQueryParam: what a report is queried with: its filter,
// its sort ("field asc|desc") and the custom parameters of the report form.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();
    private String sortInfo;
    private Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
