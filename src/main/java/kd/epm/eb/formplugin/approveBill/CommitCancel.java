package kd.epm.eb.formplugin.approveBill;

import java.util.Collection;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 撤回提交：所选报表的审批单删除，报表回到编制中
 */
public class CommitCancel {

    protected final IBgTaskExecutePlugin formPlugin;

    public CommitCancel(IBgTaskExecutePlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    public void execute(Collection<ApproveBillRptTemp> rptTemps, Long viewId) {
        int count = 0;
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            if (!BgTaskStateEnum.UNDERWAY.getNumber().equals(rptTemp.getStatus()) || IDUtils.isEmptyLong(rptTemp.getApproveBillId())) {
                continue;
            }
            ReportProcess process = ReportProcessServiceImpl.getInstance().getReportProcess(java.util.Collections.singleton(rptTemp.getRptId())).get(0);
            DeleteServiceHelper.delete("eb_approvebill", new Object[]{rptTemp.getApproveBillId()});
            ApproveBillUtil.updateReportStatus(process.getModelId(), process.getId(), viewId);
            count++;
        }
        if (count == 0) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("所选报表没有审批中的报表。", "CommitCancel_0", "epm-eb-formplugin"));
            return;
        }
        formPlugin.getView().showSuccessNotification(ResManager.loadKDString("撤回成功。", "CommitCancel_1", "epm-eb-formplugin"));
        afterCancel();
    }

    /** 撤回后（页面刷新等）由子类处理 */
    protected void afterCancel() {
    }
}
