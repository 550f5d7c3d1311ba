/*
 * Commit command for Excel task submissions. It picks the selected report templates from the
 * submit params instead of the form view, logs under the EXCEL_SUBMIT code, and caches the
 * approval-bill info it builds under rptinfo.
 */
package kd.epm.eb.formplugin.excel.submit;

import java.util.Collection;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.approveBill.CommitCancel;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * excel任务提交命令
 */
public class ExcelCommitCommandBGMTask extends CommitCommandBGMTask {

    protected ExcelReportSubMitParams reportSubmitParams = null;

    public ExcelCommitCommandBGMTask(String key) {
        super(key);
    }

    /**
     * reportSubmitParams must not be null, because its button name is read for the parent
     * constructor before the field is assigned.
     */
    public ExcelCommitCommandBGMTask(ExcelReportSubMitParams reportSubmitParams) {
        // 调用父类构造函数
        super(reportSubmitParams.getBtnName());
        this.reportSubmitParams = reportSubmitParams;
    }


    @Override
    public void writeLog(String opName, String opDescription, IFormView formView) {
        OperationLogUtil.log("EPM", "EXCEL_SUBMIT", opName, opDescription);
    }

    @Override
    protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin) {
        // Cancelling uses the Excel-specific cancel plugin bound to the calling form plugin.
        return new ExcelCommitCancel( formPlugin);
    }

    /**
     * 获取审批单提交信息并缓存
     */
    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String tab, Collection<ApproveBillRptTemp> rptTemps) {
        // The built info is serialized into the page cache under rptinfo, the key that
        // ExcelDimRangeSelect.getApproveBill reads back.
        ApproveBillSubMitInfo returns = super.getApproveBillParams(tab, rptTemps);
        // 缓存报表
        pageCache.put("rptinfo", ObjectSerialUtil.toByteSerialized(returns));
        return returns;
    }

    /**
     * 获得报表模板数据
     */
    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache) {
        // Both single-selection variants ignore the page cache and tab and fall through to the
        // batch method, so single and batch submits select the same templates.
        return getBGMSelectedTempRPTFromViewBatch(formView);
    }

    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache, String tab) {
        return getBGMSelectedTempRPTFromViewBatch(formView);
    }

    /**
     * 从提交参数中获取选中的报表模板
     */
    @Override
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView view) {
        // The view argument is not used; the templates come only from reportSubmitParams.
        return new ExcelReportSubMitCommon().getBGMSelectedTempRPTFromViewBatch(reportSubmitParams);
    }

}
