// Stand-in for the Cosmic platform's kd.bos.report.plugin.AbstractReportFormPlugin: a plug-in of a report page, told
// before and after the page's report list is queried (in the same request).
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }
}
