package kd.epm.eb.formplugin.bgadjust.budgetform;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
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

    /** 表格的事件交给报表处理：单元格选择、双击锁定的单元格 */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (!"spreadap".equals(e.getKey())) {
            return;
        }
        JSONObject cell = JSON.parseObject(e.getEventArgs());
        if ("cellClick".equals(e.getEventName())) {
            getReportProcess().cellClick(new SpreadSelector(cell.getIntValue("r"), cell.getIntValue("c")));
        } else if ("doubleClickLockedCell".equals(e.getEventName())) {
            getReportProcess().doubleClickLockedCell(cell.getIntValue("r"), cell.getIntValue("c"));
        }
    }
}
