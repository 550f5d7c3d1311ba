/*
 * Helpers for workflow approval of budget reports. They reset one report process to temp-save,
 * choose which confirm dialog an entity commit shows, and read and write a per-model, per-user "do
 * not prompt again" flag in eb_userselnotprompt. They also copy status and approve bill id onto
 * report temps from "status!billId" strings. isNoAgainPrompt reads the flag that
 * saveUserSelNotPrompt stores, and doEntityCommitClick calls isNoAgainPrompt. The status that
 * updateRptInfos sets on each temp is the value doEntityCommitClick tests for UNPREPARED.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 工作流审核相关帮助类
 */
public class ApproveBillUtil {

    /**
     * 更新报表状态为暂存
     *
     * @param processId 报表进程ID
     */
    public static void updateReportStatus(Long modelId, Long processId, Long entityViewId) {
        // The report process is read by id. When no row matches, the null check below skips the
        // update and nothing changes.
        QFilter qFilter = new QFilter("id", "=", processId);
        DynamicObject process = QueryServiceHelper.
                queryOne("eb_reportprocess",
                        "template,entity,period,dataType,version",
                        qFilter.toArray());

        if (process != null) {
            Set<Long> templateIdSet = new HashSet<>();
            templateIdSet.add(process.getLong("template"));

            // The request names only this process's template, takes entity, period, data type and
            // version from the process row, and sets the target state to TEMPSAVE.
            UpdateRptProcessStatusRequest updateRptProcessStatusRequest = new
                    UpdateRptProcessStatusRequest(
                    modelId,
                    entityViewId,
                    templateIdSet,
                    process.getLong(
                            "entity"),
                    process.getLong(
                            "period"),
                    process.getLong(
                            "dataType"),
                    process.getLong(
                            "version"),
                    0L, BgTaskStateEnum.TEMPSAVE);

            ReportProcessAggService.getInstance().updateReportProcessStatus(
                    updateRptProcessStatusRequest);
        }
    }


    public static void doEntityCommitClick(Collection<ApproveBillRptTemp> rptTemps,
            IBgTaskExecutePlugin formPlugin,
            IFormView formView,
            IPageCache pageCache,
            Long modelId,
            Long userId,
            String tip,
            String key) {
        // Any missing view, plugin or cache, or an empty model or user id, ends the call silently
        // without a dialog.
        if (formPlugin == null || formView == null || pageCache == null || IDUtils
                .isEmptyLong(modelId) || IDUtils.isEmptyLong(userId)) {
            return;
        }

        // A null or empty collection also shows no dialog.
        if (CollectionUtils.isNotEmpty(rptTemps)) {
            boolean hasUnPrepared = rptTemps.stream().anyMatch(
                    e -> BgTaskStateEnum.UNPREPARED.getNumber()
                            .equals(e.getStatus()));
            boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(modelId, userId);

            boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(
                    modelId);
            //true未编制必须再次确认，底层需要判断 再次不提醒-是否提交
            if ( hasUnPrepared&& !noAgainPrompt && isUnWeaveReportConfirm) {
                // The special dialog is used only when at least one report is unprepared, the user
                // has not chosen "do not prompt again" for this model, and the model's control
                // parameter asks for confirmation. Only the unprepared reports are passed to it.
                // For example, with two reports of which one is UNPREPARED and the flag off, the
                // list holds that one report.
                List<ApproveBillRptTemp> unPreparedList = rptTemps.stream()
                        .filter(e -> BgTaskStateEnum.UNPREPARED.getNumber()
                                .equals(e.getStatus())).collect(Collectors.toList());
                CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(
                        unPreparedList,
                        formView,
                        "eb_notprompt_confirm",
                        formPlugin, tip, "orgcommit_notpromptconfirm",modelId);
            } else {
                // In every other case a plain Yes/No confirm is shown, and its callback is
                // identified by key.
                formView.showConfirm(
                        tip, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(key));
            }
        }
    }


    /**
     * 是否再次不提醒  提交
     */
    public static boolean isNoAgainPrompt(Long modelId, Long userId) {
        // An empty model or user id counts as "no stored choice", so the prompt still appears.
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(userId)) {
            return false;
        }
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter userQf = new QFilter("user", "=", userId);
        QFilter noAgainPromptQf = new QFilter("noagainprompt", "=", true);
        // Returns true only when a record exists for this exact model and user with noagainprompt
        // set to true.
        return QueryServiceHelper.exists("eb_userselnotprompt",
                new QFilter[]{modelQf, userQf, noAgainPromptQf});
    }

    /**
     * 保存数据
     */
    public static void saveUserSelNotPrompt(Map<String, Object> returnDataMap, Long modelId,
            Long userId) {
        if (returnDataMap == null || IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(userId)) {
            return;
        }
        // These are the values the not-prompt dialog returns: the tick-box flag and a result
        // string.
        Boolean noAgainPrompt = (Boolean) returnDataMap.get("noagainprompt");
        String result = (String) returnDataMap.get("result");
        // The flag is written only when the box was ticked and the result is the string "true".
        // Otherwise the table is not touched.
        if (noAgainPrompt && "true".equals(result)) {
            QFilter modelQf = new QFilter("model", "=", modelId);
            QFilter userQf = new QFilter("user", "=", userId);
            // Existing rows for this model and user are deleted first, so after the save this pair
            // has exactly one record.
            DeleteServiceHelper.delete("eb_userselnotprompt",
                    new QFilter[]{modelQf, userQf});

            DynamicObject newObj = BusinessDataServiceHelper
                    .newDynamicObject("eb_userselnotprompt");
            newObj.set("model", modelId);
            newObj.set("user", userId);
            newObj.set("noagainprompt", true);
            SaveServiceHelper.save(new DynamicObject[]{newObj});
        }
    }


    public static void updateRptInfos(Collection<ApproveBillRptTemp> rptTemps) {
        // A null or empty collection is a no-op.
        if (rptTemps == null || rptTemps.size() == 0) {
            return;
        }
        Set<Long> rptIds = new HashSet<>(rptTemps.size());
        //查询重报状态，重报来源工作流单据
        rptTemps.forEach(e -> rptIds.add(e.getRptId()));
        // Each value is keyed by report id in the form "status!billId". It carries the report's
        // resubmission status and the workflow bill it came from.
        Map<Long, String> processOtherInfos = ApproveBillQuery.getInstance().getProcessOtherInfos(rptIds);
        // If the query returns nothing at all, every temp keeps its current values. By contrast, a
        // temp missing from a non-empty result is reset below.
        if (processOtherInfos != null && processOtherInfos.size() != 0) {
            for (ApproveBillRptTemp rptTemp : rptTemps) {
                String processOtherInfo = processOtherInfos.get(rptTemp.getRptId());
                // The defaults apply to reports without info: status UNSTARTED and bill id 0. For
                // example, "X!123" gives status X and bill 123, while "X" or "X!" gives status X
                // and bill 0.
                String bill = "0";
                String status = BgTaskStateEnum.UNSTARTED.getNumber();
                if (StringUtils.isNotEmpty(processOtherInfo)) {
                    String[] split = processOtherInfo.split("!");
                    status = split[0];
                    if (split.length > 1 && StringUtils.isNotEmpty(split[1])) {
                        bill = split[1];
                    }
                }
                rptTemp.setStatus(status);
                rptTemp.setApproveBillId(IDUtils.toLong(bill));
            }
        }
    }
}
