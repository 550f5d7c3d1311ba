package kd.epm.eb.formplugin.excel.submit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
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

    /** 企业提交：提交人（当前用户）与体系，写入返回容器 */
    public static void getOrgCommitAuditName(Long modelId, ExcelSpreadContainer spreadContainer) {
        java.util.Map<String, Object> orgCommit = new java.util.HashMap<>(2);
        orgCommit.put("modelId", modelId);
        orgCommit.put("auditName", UserUtils.getUserName());
        spreadContainer.getOperateMaps().put("orgCommit", orgCommit);
    }

    /** 提交参数中所选报表（报表流程 processId）的提交模板 */
    public Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(ExcelReportSubMitParams reportSubmitParams) {
        if (reportSubmitParams == null || reportSubmitParams.getExcelReportLists() == null) {
            return new ArrayList<>(0);
        }
        List<Long> ids = new ArrayList<>(16);
        for (ExcelReportList report : reportSubmitParams.getExcelReportLists()) {
            ids.add(report.getBaseInfo().getProcessId());
        }
        return CommitCommandBGMTask.toRptTemps(ids);
    }
}
