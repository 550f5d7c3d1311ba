package kd.epm.eb.formplugin.utils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.ReportProcessPojo;

/**
 * 打开报表（编制）界面。
 */
public class ReportOpenUtil {

    /** 报表界面 */
    private static final String FORM_REPORT = "eb_reportview";

    private ReportOpenUtil() {
    }

    /** 在视图中以新页签打开报表流程的报表，返回报表界面的 pageId（同一报表流程在同一视图下为同一页面） */
    public static String openReoprt(IFormView view, ReportProcessPojo pojo) {
        String pageId = view.getPageId() + "_" + pojo.getReportProcessIdLong();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_REPORT);
        showParameter.setPageId(pageId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("reportProcessPojo", SerializationUtils.toJsonString(pojo));
        view.showForm(showParameter);
        return pageId;
    }
}
