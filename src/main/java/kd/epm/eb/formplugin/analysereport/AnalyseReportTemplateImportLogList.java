/*
 * Limits the analysis report template import log list to the model in the "model" custom
 * parameter, listing the most recently modified first, then by template number.
 */
package kd.epm.eb.formplugin.analysereport;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class AnalyseReportTemplateImportLogList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        e.getQFilters().add(0, new QFilter("model", "=", modelId));
        e.setOrderBy("modifydate desc, templatenumber");
    }
}
