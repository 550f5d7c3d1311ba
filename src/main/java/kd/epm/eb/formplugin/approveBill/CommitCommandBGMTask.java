package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * 任务执行页面的提交命令（按钮 key）：所选报表（页面缓存 select_rpt：报表流程 id，逗号分隔）生成提交信息，
 * 弹出提交维度选择界面（bgm_dimrangeselect）；key 为 cancelcommit 时撤回。
 */
public class CommitCommandBGMTask {

    public static final String CANCEL_COMMIT = "cancelcommit";

    protected final String key;

    protected IFormView formView;

    protected IPageCache pageCache;

    public CommitCommandBGMTask(String key) {
        this.key = key;
    }

    public void execute(IBgTaskExecutePlugin formPlugin) {
        formView = formPlugin.getView();
        pageCache = formView.getPageCache();
        Collection<ApproveBillRptTemp> rptTemps = getBGMSelectedTempRPTFromViewSingle(pageCache, key);
        if (rptTemps.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandBGMTask_0", "epm-eb-formplugin"));
            return;
        }
        if (CANCEL_COMMIT.equals(key)) {
            getCommitCancelPlugin(formPlugin).execute(rptTemps, IDUtils.toLong(pageCache.get("CURRENT_ORG_VIEW")));
            writeLog(ResManager.loadKDString("撤回", "CommitCommandBGMTask_1", "epm-eb-formplugin"), String.valueOf(rptTemps.size()), formView);
            return;
        }
        ApproveBillSubMitInfo info = getApproveBillParams(key, rptTemps);
        pageCache.put("commitrptinfo", ObjectSerialUtil.toByteSerialized(info));
        CommitCommandUtil.showConfirmFormWithCloseCallBack(info, formView, "bgm_dimrangeselect", formPlugin);
        writeLog(ResManager.loadKDString("提交", "CommitCommandBGMTask_2", "epm-eb-formplugin"), String.valueOf(rptTemps.size()), formView);
    }

    public void writeLog(String opName, String opDescription, IFormView formView) {
        OperationLogUtil.log("EPM", formView.getFormShowParameter().getFormId(), opName, opDescription);
    }

    protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin) {
        return new CommitCancel(formPlugin);
    }

    /** 提交信息：报表的体系、组织、期间、数据类型、版本（取第一张报表的）与全部模板 */
    protected ApproveBillSubMitInfo getApproveBillParams(String tab, Collection<ApproveBillRptTemp> rptTemps) {
        Set<Long> ids = new HashSet<>(16);
        rptTemps.forEach(t -> ids.add(t.getRptId()));
        List<ReportProcess> processes = ReportProcessServiceImpl.getInstance().getReportProcess(ids);
        ReportProcess first = processes.get(0);
        ApproveBillSubMitDim dims = new ApproveBillSubMitDim();
        dims.setModelId(first.getModelId());
        dims.setViewId(IDUtils.toLong(pageCache.get("CURRENT_ORG_VIEW")));
        dims.setOrgId(first.getEntityId());
        dims.setYearPeriodId(first.getPeriodId());
        dims.setDataTypeId(first.getDataTypeId());
        dims.setVersionId(first.getVersionId());
        processes.forEach(p -> dims.getTempIds().add(p.getTemplateId()));
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        info.setSubmitDims(dims);
        return info;
    }

    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache) {
        return getBGMSelectedTempRPTFromViewBatch(formView);
    }

    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache, String tab) {
        return getBGMSelectedTempRPTFromViewSingle(pageCache);
    }

    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView view) {
        String selected = view.getPageCache().get("select_rpt");
        if (StringUtils.isEmpty(selected)) {
            return new ArrayList<>(0);
        }
        Set<Long> ids = new HashSet<>(16);
        for (String id : selected.split(",")) {
            ids.add(IDUtils.toLong(id));
        }
        return toRptTemps(ids);
    }

    /** 报表流程对应的提交模板（组织、状态、审批单） */
    public static List<ApproveBillRptTemp> toRptTemps(Collection<Long> processIds) {
        List<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);
        for (ReportProcess process : ReportProcessServiceImpl.getInstance().getReportProcess(processIds)) {
            ApproveBillRptTemp rptTemp = new ApproveBillRptTemp(process.getId(), process.getEntityId(), null, process.getStatus());
            rptTemp.setApproveBillId(process.getApproveBillId());
            rptTemps.add(rptTemp);
        }
        return rptTemps;
    }
}
