package kd.epm.eb.formplugin.bgadjust.budgetform;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;

/**
 * 预算表单联查的报表页面：按报表模板（显示参数 templateId）的类型创建动态表或固定表的报表处理，并由它打开报表。
 */
public class BudgetFormReportPlugin extends AbstractFormPlugin {

    private FixReportProcess reportProcess;

    public FixReportProcess getReportProcess() {
        if (reportProcess == null) {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(
                    IDUtils.toLong(getView().getFormShowParameter().getCustomParam("templateId")), "eb_templateentity");
            if (template != null && BgTemplateTypeEnum.DYNAMIC.getNumber().equals(template.getString("templatetype"))) {
                reportProcess = new BudgetFormDynamicReportProcess(this);
            } else {
                reportProcess = new BudgetFormFixReportProcess(this);
            }
        }
        return reportProcess;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getReportProcess().afterCreateNewData(e);
    }
}
