// Stand-in for the Cosmic platform's kd.bos.entity.report.AbstractReportListDataPlugin: the plug-in that gives a report
// list its columns and rows. Whoever runs the report sets the query parameter, asks for the columns, then queries.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
