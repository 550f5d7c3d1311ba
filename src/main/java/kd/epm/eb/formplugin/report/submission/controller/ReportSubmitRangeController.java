/*
 * Drives the batch organization submit flow on a report list form through one shared, stateless
 * instance; all state lives in the form views passed in. orgCommitVisible and orgCommitEnable
 * switch buttons and the organization tree between normal and batch mode, and orgCommitCache
 * stores the mode as "orgCommitCheck"="true" in the page cache, which isOrgCommitCheckStatus reads
 * back. openSubmitRangeView checks the submit scope in a fixed order: scheme or task enabled, then
 * no parent-child pair among the chosen organizations, then no selected report already underway or
 * completed. Only when all three pass does it open the modal range form with the serialized
 * parameter. getReportProcessMap flattens report processes fetched per id into one lookup map.
 */
package kd.epm.eb.formplugin.report.submission.controller;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportSubmitRangeController {

    /**
     * Created eagerly when the class loads; with no instance fields, callers on any form can share
     * it.
     */
    private static final ReportSubmitRangeController instance = new ReportSubmitRangeController();

    private ReportSubmitRangeController() {
    }

    public static ReportSubmitRangeController getInstance() {
        return instance;
    }

    /**
     * 状态过滤条件
     */
    public static final Set<String> RPTFILTERSTATUS = Sets.newHashSet(BgTaskStateEnum.UNPREPARED.getNumber(), BgTaskStateEnum.TEMPSAVE.getNumber(),
            BgTaskStateEnum.INCOMPLETE.getNumber());


    /**
     * 取消批量提交按钮ID
     **/
    public static final String BTN_ORGCOMMIT_CANCEL = "btn_orgcommit_cancel";
    /**
     * 确定批量提交按钮ID
     **/
    public static final String BTN_ORGCOMMIT_OK = "btn_orgcommit_ok";

    /**
     * Passed in the CloseCallBack so the calling plugin's close handler can recognize that the
     * range form is returning.
     */
    public static final String SUBMITRANGECALLBACKID = "submitRangeCallBackId";

    /**
     * 设置批量提交按钮不可见
     */
    public void setVisible(IFormView formView) {
        if (formView == null) {
            return;
        }
        // Hides only the confirm and cancel pair; orgCommitVisible handles the other controls that
        // switch with batch mode.
        formView.setVisible(false, BTN_ORGCOMMIT_CANCEL, BTN_ORGCOMMIT_OK);
    }


    /**
     * Each failed check shows a notification and returns before any form opens. A null view or
     * null parameter returns silently with nothing shown.
     */
    public void openSubmitRangeView(AbstractListPlugin formPlugin, IFormView formView, ReportSubmitRangeViewParam reportSubmitRangeViewParam) {
        if (formView == null || reportSubmitRangeViewParam == null) {
            return;
        }
        //校验提交入口是否被启用
        if (!checkSubmitRptEnable(formView, reportSubmitRangeViewParam)) {
            return;
        }
        Long entityViewId = reportSubmitRangeViewParam.getEntityViewId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(reportSubmitRangeViewParam.getModelId());
        Set<Long> submitEntityIds = reportSubmitRangeViewParam.getSubmitEntityIds();
        // Any organization whose parent is also in the submit set blocks the whole batch, so the
        // user must pick the scope again.
        boolean hasInclude = ReportSubmitRangeController.getInstance().checkSubmitEntityHasInclude(submitEntityIds, entityViewId, modelCacheHelper);
        if (hasInclude) {
            String tip = ResManager.loadKDString("批量提交只允许选择没有上下级关系的组织，请重新选择提交范围。", "ReportSubmitRangeController_002", "epm-eb-formplugin");
            formView.showTipNotification(tip);
            return;
        }
        // Created before the status check so the else branch can add its custom parameter before
        // the form opens.
        FormShowParameter formShowParameter = new FormShowParameter();
        //判断所选报表是否有已提交或已完成的。
        Map<Long, Set<Long>> selectEntityReportProcessMap = reportSubmitRangeViewParam.getSelectEntityReportProcessMap();
        if (MapUtils.isNotEmpty(selectEntityReportProcessMap)) {
            // Merges every organization's process ids into one set so a single query covers them.
            // For example {1:{10,11}, 2:{11,12}} becomes {10,11,12}.
            Set<Long> reportProcessIds = new HashSet<>(16);
            for (Map.Entry<Long, Set<Long>> entry : selectEntityReportProcessMap.entrySet()) {
                reportProcessIds.addAll(entry.getValue());
            }
            OperationResult operationResult = new OperationResult();
            QFilter[] qFilters = {new QFilter("id", "in", reportProcessIds)};
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_reportprocess", "id,status,entity.name,template.name", qFilters);
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Both COMPLETED and UNDERWAY count as already submitted. The loop collects one
                // error per such report so the user sees all of them together.
                if (BgTaskStateEnum.COMPLETED.getNumber().equals(dynamicObject.getString("status"))
                        || BgTaskStateEnum.UNDERWAY.getNumber().equals(dynamicObject.getString("status"))) {
                    //已提交或者已完成
                    String message = ResManager.loadResFormat("组织【%1】的报表【%2】已提交或已完成，不需要提交。",
                            "ReportSubmitRangeController_003", "epm-eb-formplugin",
                            dynamicObject.getString("entity.name"), dynamicObject.getString("template.name"));
                    ApproveBillCommon.addErrIntoResult("", message, operationResult);
                }
            }
            // Any collected error cancels the open, so the range form never receives reports that
            // are already underway or completed.
            if (CollectionUtils.isNotEmpty(operationResult.getAllErrorInfo())) {
                formView.showOperationResult(operationResult);
                return;
            }
        } else {
            // Set only when no report processes were preselected, so the range form receives
            // orgCommitCheck=true.
            formShowParameter.setCustomParam("orgCommitCheck", "true");
        }
        formShowParameter.setFormId("bgm_reportsubmitrange");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, SUBMITRANGECALLBACKID));
        // The range form gets the whole parameter as a Base64 string. The parameter object must
        // therefore be serializable.
        formShowParameter.setCustomParam("params", SerializationUtils.serializeToBase64(reportSubmitRangeViewParam));
        formView.showForm(formShowParameter);
    }

    /**
     * 校验方案、子任务是否可用
     */
    public boolean checkSubmitRptEnable(IFormView formView, ReportSubmitRangeViewParam reportSubmitRangeViewParam) {
        // A REPORT entry checks the scheme assignment and a TASK entry checks the task ids. Any
        // other entry type passes with no check.
        if (reportSubmitRangeViewParam.getReportSubmitEnterEnum() == ProcessTypeEnum.REPORT) {
            if (ReportHelper.isRptSchemeClosed(reportSubmitRangeViewParam.getSchemeAssignId())) {
                formView.showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin"));
                return false;
            }
        } else if (reportSubmitRangeViewParam.getReportSubmitEnterEnum() == ProcessTypeEnum.TASK) {
            // A non-empty name means a closed task was found, and that name goes into the error
            // message.
            String taskName = BgTaskExecuteHelper.isTaskClosed(reportSubmitRangeViewParam.getTaskIds());
            if (StringUtils.isNotEmpty(taskName)) {
                formView.showErrorNotification(ResManager.loadResFormat("子任务【%1】已禁用，无法进行此操作。", "ReportSubmitRangeController_001", "epm-eb-formplugin", taskName));
                return false;
            }
        }
        return true;
    }


    /**
     * 批量提交标记、可见性
     *
     * @param orgTreModelName   组织树模型名称
     * @param cancelCommit      取消批量提交
     * @param resetNodeCheck    是否重置组织节点check状态
     * @param treeNodeIdForFouc 指定点选的组织节点
     */
    public void orgCommitVisible(IFormView formView, String orgTreModelName, boolean cancelCommit,
                                 boolean resetNodeCheck, TreeNode treeNodeIdForFouc) {
        if (formView == null) {
            return;
        }
        // The two calls take opposite flags. Entering batch mode (cancelCommit false) shows
        // confirm and cancel and hides the normal commit and expand/shrink controls. Cancelling
        // reverses this.
        formView.setVisible(!cancelCommit, BTN_ORGCOMMIT_CANCEL, BTN_ORGCOMMIT_OK);
        formView.setVisible(cancelCommit, "orgcommit", "orgbatchcommit", "lab_tasktransfer",
                "expand_all", "shrink_all", "expand_current", "shrink_current");

        // 取消或者重设组织树checkbox多选模式
        TreeView treeView = formView.getControl(orgTreModelName);
        // Without the tree control the method returns before touching the page cache, so the batch
        // flag is left unchanged.
        if (treeView == null) {
            return;
        }
        // Checkbox multi-select is on only while batch mode is active.
        treeView.setMulti(!cancelCommit);

        // 重置树模型上组织选择状态
        if (resetNodeCheck) {
            // Clears every node checked so far, so a new batch starts with nothing selected.
            treeView.uncheckNodes(treeView.getTreeState().getCheckedNodeIds());
        }

        // 指定组织树节点选中
        if (treeNodeIdForFouc != null) {
            treeView.checkNode(treeNodeIdForFouc);
        }

        // 设置批量多组织提交是否有效
        orgCommitCache(formView, cancelCommit);

    }

    /**
     * 反选批量提交底部按钮有效性
     */
    public void orgCommitEnable(IFormView view, boolean orgBatchSubmitStatus) {
        if (view == null) {
            return;
        }
        // A single flag enables or disables all listed batch buttons together.
        view.setEnable(orgBatchSubmitStatus,
                "btn_batchcommit", "btn_batchcancel", "btn_batchapprove", "btn_batchunapprove",
                "batch_commit",
                "examinecheck_inlist",
                "examinereport_inlist", "batchcheck_inlist", "btn_more_l");
    }

    /**
     * 批量提交pagecache放置状态控制
     */
    public void orgCommitCache(IFormView formView, boolean cancelCommit) {
        if (formView == null) {
            return;
        }
        // Cancelling removes the key instead of storing "false"; isOrgCommitCheckStatus treats a
        // missing key as not in batch mode.
        if (cancelCommit) {
            formView.getPageCache().remove("orgCommitCheck");
        } else {
            formView.getPageCache().put("orgCommitCheck", "true");
        }
    }

    /**
     * 判断批量提交控制条件
     */
    public boolean isOrgCommitCheckStatus(IFormView formView) {
        if (formView == null) {
            return false;
        }
        String orgCommitCheck = formView.getPageCache().get("orgCommitCheck");
        // Only the exact string "true" counts; a missing key (null) gives false.
        return "true".equals(orgCommitCheck);
    }

    /** 传入组织、模板获取对应报表流程信息。
     * @return Map<ReportProcess, ReportProcess>
     */
    public Map<ReportProcess, ReportProcess> getReportProcessMap(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                 Set<Long> entityIdSet, Set<Long> templateIdSet) {
        // Each process is both key and value, so a lookup with an equal ReportProcess returns the
        // stored instance. Equal processes found in different lists keep one key, and the later
        // one replaces the value.
        Map<ReportProcess, ReportProcess> reportProcessMap = new HashMap<>(16);
        Map<Long, List<ReportProcess>> reportProcessListMap = ReportProcessAggService.getInstance().getReportProcessListMap(modelId, periodId,
                dataTypeId, versionId, entityIdSet, templateIdSet);
        for (Map.Entry<Long, List<ReportProcess>> entry : reportProcessListMap.entrySet()) {
            for (ReportProcess reportProcess : entry.getValue()) {
                reportProcessMap.put(reportProcess, reportProcess);
            }
        }
        return reportProcessMap;
    }

    /**
     * 判断提交范围中组织有没有包含关系
     */
    public boolean checkSubmitEntityHasInclude(Set<Long> submitEntityIds, Long entityViewId, IModelCacheHelper
            modelCacheHelper) {
        // For each organization, finds its member in the Entity dimension of the view and checks
        // its parents against the set, stopping at the first hit. For example {A, A1} with A the
        // parent of A1 returns true. Ids not found in the view are skipped, an empty set returns
        // false, and submitEntityIds must not be null.
        for (Long entryOrgId : submitEntityIds) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entryOrgId);
            if (member != null) {
                List<Member> parents = modelCacheHelper.getParents(entityViewId, member, false);
                for (Member parent : parents) {
                    if (submitEntityIds.contains(parent.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
