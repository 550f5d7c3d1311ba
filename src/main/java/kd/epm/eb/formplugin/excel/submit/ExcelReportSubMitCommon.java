package kd.epm.eb.formplugin.excel.submit;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * excel报表提交的公共部分：给提交插件一个把提示写进 excel 容器的视图
 */
public class ExcelReportSubMitCommon {

    /** 表单（formId）的视图，页面标识为 pageId，通知与消息写入 spreadContainer */
    public static IFormView iniFormView(String pageId, String formId, ExcelSpreadContainer spreadContainer) {
        ExcelFormView view = new ExcelFormView(spreadContainer);
        view.getFormShowParameter().setFormId(formId);
        view.getFormShowParameter().setCustomParam("excelPageId", pageId);
        return view;
    }
}
