/*
 * Static helpers behind the approve-bill submit flow: they open modal dialogs, build warning texts
 * and gather report process records for the submit-range page. Submit info travels to dialogs as a
 * byte-serialized parameter. After the not-prompt confirmation it is read back from the page cache
 * key "commitrptinfo" and handed on to the dimension range dialog. The two check methods expand
 * the chosen organization to its members in the submit view, and also in the base view when the
 * two differ, then query by period, data type and version. Their text results end without a
 * trailing newline, and an empty string means there is nothing to report.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no fields, so every call receives the view, page cache and plugin it works on as arguments.
 */
public class CommitCommandUtil {


    /**
     * Shows the result only when it holds at least one error, first setting the bill count to the
     * error count; three errors give a count of three.
     */
    public static void showErrInfo(OperationResult result, IFormView formView) {
        //提交失败的错误信息展示
        if (result.getAllErrorInfo().size() > 0) {
            result.setBillCount(result.getAllErrorInfo().size());
            formView.showOperationResult(result);
        }
    }

    /**
     * 填报-提交
     */
    public static void showConfirmFormWithCloseCallBack(ApproveBillSubMitInfo bgmBill, IFormView formView, String formId, IFormPlugin formPlugin) {
        // Opens formId as a modal dialog, passing the selected organization and submit type
        // straight from the page cache. With a plugin, the close comes back to it under the action
        // key "commit"; with a null plugin, no close callback is registered.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("selectOrg",formView.getPageCache().get("select_org"));
        parameter.setCustomParam("submitType",formView.getPageCache().get("submitType"));
        parameter.setCustomParam("rptinfo", ObjectSerialUtil.toByteSerialized(bgmBill));
        if(formPlugin!=null) {
            parameter.setCloseCallBack(new CloseCallBack(formPlugin, "commit"));
        }
        // 审批单弹窗增加展示框高度
        if (bgmBill.isSubmitInApproveBill()) {
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("825px");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        formView.showForm(parameter);
    }

    /**
     * 保存用户的不再提示选择，确认后弹出提交维度页
     */
    public static void doCommitByNotPromptConfirm(Map<String, Object> returnDataMap,Long modelId,Long userId,IPageCache pageCache,IFormView view,IFormPlugin formPlugin){
        // Does nothing unless the map, cache and view are present and both ids are non-empty. The
        // not-prompt choice is saved before the answer is read, so it is kept even when the user
        // declines.
        if(returnDataMap!=null &&!IDUtils.isEmptyLong(modelId) &&!IDUtils.isEmptyLong(userId) &&pageCache!=null&& view!=null){
            ApproveBillUtil.saveUserSelNotPrompt(returnDataMap,modelId,userId);

            String result = (String) returnDataMap.get("result");

            if("true".equals(result)){

                // The flag is written before the cached submit info is checked, so it is stored
                // even when no dialog follows.
                pageCache.put("isexcelkip", "1");

                String rptInfoCache = pageCache.get("commitrptinfo");

                // Without cached submit info the confirmation ends here and no dimension range
                // dialog is opened.
                if(StringUtils.isNotEmpty(rptInfoCache)) {
                    ApproveBillSubMitInfo rptInfo = (ApproveBillSubMitInfo) kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(rptInfoCache) ;
                    // Going through showConfirmFormWithCloseCallBack means the close of
                    // bgm_dimrangeselect reaches the plugin under the key "commit".
                    showConfirmFormWithCloseCallBack(rptInfo, view, "bgm_dimrangeselect", formPlugin);
                }
            }
        }
    }

    /**
     * 审批流程校验未编制状态的提示页
     * @param closeCallBackKey opentype
     */
    public static void showNotPromptConfirmWithCloseCallBack(List<ApproveBillRptTemp> unPreparedList, IFormView formView, String formId, IFormPlugin formPlugin, String title, String closeCallBackKey,Long modelId) {
        // A null or empty list returns at once, so no dialog is shown when nothing is unprepared.
        if(CollectionUtils.isEmpty(unPreparedList)) {
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        List<String> message = new ArrayList<>(unPreparedList.size());
        // Names come from the model's Entity dimension. An org id not found there produces a
        // message with only the report name.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        Member member = null;
        for(ApproveBillRptTemp approveBillRptTemp : unPreparedList) {
            member = dimension.getMember(approveBillRptTemp.getOrgId());
            if(member != null) {
                message.add(ResManager.loadResFormat("组织【%1】的报表【%2】为未编制状态",
                        "CommitCommandUtil_7", "epm-eb-formplugin", member.getName(), approveBillRptTemp.getTempName()));
            } else {
                message.add(ResManager.loadResFormat("报表【%1】为未编制状态",
                        "CommitCommandUtil_0", "epm-eb-formplugin", approveBillRptTemp.getTempName()));
            }
        }
        // The incoming title becomes the first placeholder and the list size the second; for title
        // "Org A" and three entries, the dialog asks about three unprepared reports in Org A.
        title = ResManager.loadResFormat("%1存在%2张状态为未编制的报表，确认要继续提交吗？", "CommitCommandUtil_1", "epm-eb-formplugin", title, unPreparedList.size());
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title",title);
        parameter.setCustomParam("message",message);
        // The same key is sent as the opentype parameter and used as the callback action id, so
        // the plugin can tell which confirmation closed.
        parameter.setCustomParam("opentype",closeCallBackKey);

        if(formPlugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackKey));
        }
        formView.showForm(parameter);
    }

    /**
     * 填报-提交 校验下级组织是否存在审批中的报表
     */
    public static String checkChildrenApproveBill(ApproveBillSubMitInfo rptInfo) {
        // Returns one block of text per organization in range that has SUBMIT-status approve bills
        // containing a selected template, or "" when there are none.
        StringBuilder commitMsg = new StringBuilder();
        ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
        Set<Long> templateIdSet = submitDims.getTempIds();
        Long modelId = submitDims.getModelId() ;
        Long viewId = submitDims.getViewId();
        Long entityId = submitDims.getOrgId() ;
        Long periodId = submitDims.getYearPeriodId() ;
        Long dataTypeId = submitDims.getDataTypeId();
        Long versionId = submitDims.getVersionId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Range members are taken under the submit view using range VALUE_50.
        Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(modelCacheHelper,viewId, entityId, RangeEnum.VALUE_50.getValue());
        Long baseViewId = CommonUtils.changeViewId(viewId);
        // When changeViewId gives a different base view, each member found is expanded again under
        // the base view. The loop walks a copy because adding to the set being iterated would
        // throw ConcurrentModificationException.
        if(!viewId.equals(baseViewId)){
            Set<Long>tmp=new HashSet<>(entityIdSetByRange);
            for(Long memberId:tmp){
                entityIdSetByRange.addAll(MemberHelper.getEntityIdSetByView(modelCacheHelper,baseViewId, memberId, RangeEnum.VALUE_50.getValue()));
            }
        }
        // The query filters only by model, period, data type, version and SUBMIT status;
        // organization and template filtering happens in the loop below.
        DynamicObject[] approveBillList = ApproveBillHelper.getApproveBillListByStatus(modelId,periodId,dataTypeId,versionId, Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber()));
        Set<String> approveIds = new HashSet<>(16);
        Map<Long,String> templateNameMap = new HashMap<>(16);
        // Org id maps to approve bill id, which maps to the selected template ids found in that
        // bill. templateNameMap keeps names for the tips, and approveIds collects the bills whose
        // auditors are fetched.
        Map<Long,Map<String, Set<Long>>> entityApproveMap = new HashMap<>(16);
        for (DynamicObject dynamicObject: approveBillList) {
            long orgId = dynamicObject.getLong("eborgid.id");
            String approveId = dynamicObject.getString("id");
            if (entityIdSetByRange.contains(orgId)) {
                DynamicObjectCollection entryEntity
                        = dynamicObject.getDynamicObjectCollection("entryentity");
                for(DynamicObject object:entryEntity){
                    DynamicObject templateDy = object.getDynamicObject("tempid");
                    long aLong = templateDy.getLong("id");
                    // Entries with an unselected template are skipped, so a bill with no selected
                    // template never enters any of the maps.
                    if (templateIdSet.contains(aLong)) {
                        Map<String, Set<Long>> approveTemplateMap = entityApproveMap.computeIfAbsent(orgId, v -> new HashMap<>(16));
                        Set<Long> templateSet = approveTemplateMap.computeIfAbsent(approveId, v -> new HashSet<>(16));
                        templateSet.add(aLong);
                        templateNameMap.put(aLong, templateDy.getString("name"));
                        approveIds.add(approveId);
                    }
                }
            }
        }
        //查询流程的处理人
        String[] pks = approveIds.toArray(new String[0]);
        // A single workflow call fetches process status for all collected bill ids together.
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(pks);
        Map<String, List<String>> auditorMap = new HashMap<>(16);
        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            String pkid = entry.getKey();
            List<BizProcessStatus> node = entry.getValue();
            node.forEach(e -> {
                    // Only entries whose process status is "1" contribute participants, and blank
                    // participant names are skipped.
                    if (e.getProcessStatus().equals("1")) {
                        String auditor = e.getParticipantName();
                        // 不为空，添加数据
                        if (auditor != null && !"".equals(auditor.trim())) {
                            List<String> auditors = auditorMap.computeIfAbsent(pkid, k -> new ArrayList<>(16));
                            // 去掉当前审核人中的重复数据
                            if (!auditors.contains(auditor.replace(",", "、"))) {
                                auditors.add(auditor.replace(",", "、"));
                            }
                        }
                    }
                }
            );
        }
        for(Map.Entry<Long,Map<String, Set<Long>>> entry:entityApproveMap.entrySet()){
            Long entity = entry.getKey();
            // The organization's display name comes from the Entity dimension of the model cache.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entity);
            Map<String, Set<Long>> approveMap = entry.getValue();
            String tips = buildChildrenApproveBillTemplateTips(member.getName(), approveMap, templateNameMap, auditorMap);
            commitMsg.append(tips).append("\n");
        }
        // Each block already ends with "\n" and another is appended, so blocks are separated by a
        // blank line. Cutting the last character leaves one "\n"; two orgs give
        // "tips1\n\ntips2\n".
        return StringUtils.isEmpty(commitMsg.toString()) ? "" : commitMsg.substring(0, commitMsg.length() - 1);
    }

    /**
     * 生成下级组织未审核通过报表的提示信息
     * @param templateNameMap 模板map
     * @param auditorMap 审批单审核人map
     */
    public static String buildChildrenApproveBillTemplateTips(String entityName, Map<String, Set<Long>> approveMap,Map<Long, String> templateNameMap,Map<String, List<String>> auditorMap) {
        // This text uses %1$s because it is filled by String.format below, not by loadResFormat.
        String tipsTitle = ResManager.loadKDString("下级组织%1$s的报表未审核通过，提交上级组织审批的报表数据仍可能发生变动，提交失败。", "CommitCommandUtil_2", "epm-eb-formplugin");
        StringBuilder stringBuilder = new StringBuilder();
        String report = ResManager.loadKDString("报表：", "CommitCommandUtil_3", "epm-eb-formplugin");
        String audit = ResManager.loadKDString("审核人：","CommitCommandUtil_4","epm-eb-formplugin");
        stringBuilder.append(String.format(tipsTitle, entityName)).append("\n");
        int index = 1;
        int totalCount = 0;
        Optional<Integer> optional = approveMap.values().stream().map(Set::size).reduce(Integer::sum);
        if (optional.isPresent()) {
            totalCount = optional.get();
        }
        for(Map.Entry<String, Set<Long>> entry : approveMap.entrySet()){
            List<String> auditorList = auditorMap.get(entry.getKey());
            String auditorName = "";
            if(CollectionUtils.isNotEmpty(auditorList)){
                // Several auditors of one bill are joined with ";". With none, the auditor part is
                // left off every line of that bill.
                auditorName = String.join(";",auditorList);
            }
            Set<Long> templateIds =  entry.getValue();
            boolean needAppendAudit = StringUtils.isNotEmpty(auditorName) ;
            for (Long templateId:templateIds) {
                StringBuilder templateTips = new StringBuilder();
                String templateName = templateNameMap.get(templateId);
                templateTips.append(index).append(".").append(report).append(entityName).append("-").append(templateName);
                if(needAppendAudit){
                    templateTips.append("，").append(audit).append(auditorName);
                }
                if (index != totalCount) {
                    templateTips.append("；");
                } else {
                    templateTips.append("。");
                }
                stringBuilder.append(templateTips).append("\n");
                index++;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 上级组织联动提交下级组织判定
     * @param rptInfo  提交维度参数
     * @param successPkIds 提交成功的审批单id
     * @return 立即提交返回 ""，弹出确认框返回组织,报表名称
     */
    public static String checkChildPassiveCommit(ApproveBillSubMitInfo rptInfo, List<Object>successPkIds) {
        // Returns "" when none of the descendants' report processes belong to a bill in
        // successPkIds. Otherwise it returns the list of descendant reports that will be submitted
        // along with the parent.
        ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
        Set<Long> templateIdSet = submitDims.getTempIds();
        Long modelId = submitDims.getModelId() ;
        Long viewId = submitDims.getViewId();
        Long entityId = submitDims.getOrgId() ;
        Long periodId = submitDims.getYearPeriodId() ;
        Long dataTypeId = submitDims.getDataTypeId();
        Long versionId = submitDims.getVersionId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 初始组织全集
        Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(modelCacheHelper,viewId, entityId, RangeEnum.VALUE_50.getValue());
        Long baseViewId = CommonUtils.changeViewId(viewId);
        List<ReportProcess> reportProcessList = null;
        // Both branches remove the starting organization so only the others are queried. They
        // differ only in the view id passed: the base view when it differs from the submit view,
        // otherwise the submit view.
        if(!viewId.equals(baseViewId)){
            // 当选组织及其下级组织全集
            Set<Long>tmp=new HashSet<>(entityIdSetByRange);
            for(Long memberId:tmp){
                entityIdSetByRange.addAll(MemberHelper.getEntityIdSetByView(modelCacheHelper,baseViewId, memberId, RangeEnum.VALUE_50.getValue()));
            }
            // 初始组织从下级组中剔除
            entityIdSetByRange.remove(entityId);
            // 根据下级组织全集和报表查询单据
            reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, baseViewId, entityIdSetByRange, templateIdSet, periodId, dataTypeId, versionId);
        }else{
            // 初始组织从下级组中剔除
            entityIdSetByRange.remove(entityId);
            // 根据下级组织全集和报表查询单据
            reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, viewId, entityIdSetByRange, templateIdSet, periodId, dataTypeId, versionId);
        }
        // Keeps only processes whose approve bill id is in successPkIds, matched with
        // List.contains.
        List<ReportProcess> passiveReportProcess = reportProcessList.stream().filter(reportProcess -> successPkIds.contains(reportProcess.getApproveBillId())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(passiveReportProcess)) {
            return "";
        }
        // 剔除状态为5、9及不在范围内的单据
        List<ReportProcess> passiveReport = passiveReportProcess.stream().filter(reportProcess -> !"5".equals(reportProcess.getStatus()) && !"9".equals(reportProcess.getStatus())
                && templateIdSet.contains(reportProcess.getTemplateId()) && entityIdSetByRange.contains(reportProcess.getEntityId())).collect(Collectors.toList());
        // 加载报表模板
        Map<Object, DynamicObject> templateMap = BusinessDataServiceHelper.loadFromCache(passiveReport.stream().map(ReportProcess::getTemplateId).distinct().toArray(), "eb_templateentity");
        // Processes with status "5" or "9", or outside the selected templates or the range, are
        // dropped. Template names are then loaded from cache; if every process was dropped, the
        // builder returns "".
        return buildChildrenPassiveMsg(passiveReport, modelCacheHelper, templateMap);
    }

    /**
     * 生成上级组织联动提交下级组织提交弹窗Msg
     */
    public static String buildChildrenPassiveMsg(List<ReportProcess> passiveReport, IModelCacheHelper modelCacheHelper,
                                                  Map<Object, DynamicObject> templateMap) {
        // A null or empty list gives "".
        if (CollectionUtils.isNotEmpty(passiveReport)) {
            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("提交上级组织的报表会将下级组织未提交的报表一起提交，下级组织未提交的报表如下：", "CommitCommandUtil_6", "epm-eb-formplugin"));
            stringBuilder.append("\n");
            String entity = ResManager.loadKDString("组织：", "CommitCommandUtil_5", "epm-eb-formplugin");
            String report = ResManager.loadKDString("报表：", "CommitCommandUtil_3", "epm-eb-formplugin");
            // Numbering is 1-based; every line ends with "；" except the last, which ends with "。".
            // Two processes give "1.…；" then "2.…。", and the final newline is trimmed at the
            // return.
            for (int i = 1; i <= passiveReport.size(); i++) {
                ReportProcess reportProcess = passiveReport.get(i - 1);
                StringBuilder tips = new StringBuilder();
                tips.append(i).append(".").append(entity)
                        .append(modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), reportProcess.getEntityId()).getName())
                        .append("，").append(report).append(templateMap.get(reportProcess.getTemplateId()).getString("name"));
                if (i != passiveReport.size()) {
                    tips.append("；");
                } else {
                    tips.append("。");
                }
                stringBuilder.append(tips).append("\n");
            }
            return stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        return "";
    }

    /**
     * 根据提交类型初始化
     */
    public static Map<Long, List<ReportProcess>> initReportProcessListMap(Set<Long> submitEntityIds, Map<Long,Long> processTaskIdMap, ReportSubmitRangeViewParam params, IFormView formView) {

        // A null params object gives an empty map; the result always maps org id to its report
        // processes.
        Map<Long,List<ReportProcess>> result=new HashMap<>(16);
        if (params == null){
            return result;
        }
        // 批量提交：按已选报表流程查询
        if(params.getReportSubmitTypeEnum() == ReportSubmitTypeEnum.batch_report_commit) {
            // Batch submit uses only the selected process ids of organizations that are in
            // submitEntityIds.
            Map<Long, Set<Long>> selectEntityReportProcessMap = params.getSelectEntityReportProcessMap();
            Set<Long> selectRptIds = new HashSet<>(16);
            if(selectEntityReportProcessMap!=null&&selectEntityReportProcessMap.size()>0){
                for(Map.Entry<Long,Set<Long>>entry:selectEntityReportProcessMap.entrySet()){
                    if(!submitEntityIds.contains(entry.getKey())){
                        continue;
                    }
                    selectRptIds.addAll(entry.getValue());
                }
                // Processes are loaded only when the selection map is non-empty; an empty
                // selection returns an empty map.
                List<ReportProcess> reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(selectRptIds);
                for(ReportProcess  process:reportProcess){
                    // The org's list is created before the status check, so an org whose processes
                    // all fail RPTFILTERSTATUS still appears with an empty list.
                    List<ReportProcess> reportProcesses = result.computeIfAbsent(process.getEntityId(), t -> new ArrayList<>(16));
                    if (!ReportSubmitRangeController.RPTFILTERSTATUS.contains(process.getStatus())) {
                        continue;
                    }
                    reportProcesses.add(process);
                }
            }
            return result;
        }

        // Outside batch submit, the entry type chooses the source; any value other than REPORT or
        // TASK returns the empty map.
        ProcessTypeEnum reportSubmitEnterEnum = params.getReportSubmitEnterEnum();
        Long modelId = params.getModelId();
        Long periodId = params.getPeriodId();
        Long dataTypeId = params.getDataTypeId();
        Long versionId = params.getVersionId();


        Long schemeId = params.getSchemeId();
        Long entityViewId = params.getEntityViewId();
        Long schemeAssignId = params.getSchemeAssignId();



        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        if(reportSubmitEnterEnum == ProcessTypeEnum.REPORT){

            // The template tree ids from the scheme assignment limit the current user's process
            // query, which is filtered by RPTFILTERSTATUS. processTaskIdMap is not filled on this
            // path.
            Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId, schemeAssignId,entityViewId, submitEntityIds, new HashMap<>(16));
            return new ReportPreparationListHelper().getCurrentUserReportProcessListMap(modelId,periodId,dataTypeId,versionId,ModelCacheContext.getOrCreate(modelId),entityViewId,schemeId,schemeAssignId,submitEntityIds,templateTreeIdSet,ReportSubmitRangeController.RPTFILTERSTATUS);
        } else if(reportSubmitEnterEnum == ProcessTypeEnum.TASK){

            //调用任务中心的查询
            List<Map<String, Object>> taskProcessList = new ListPanelDraw(modelId,params.getRole(),params.getTaskListId()+"",null,null,null,formView,false).getTaskProcessList(submitEntityIds,0L);

            //报表查询
            Map<ReportProcess, ReportProcess> reportProcessMap = ReportSubmitRangeController.getInstance().getReportProcessMap(modelId, periodId, dataTypeId, versionId, submitEntityIds, null);

            //报表匹配

            for(Map<String, Object> row:taskProcessList){
                // Each task row builds a probe ReportProcess from its org and template plus the
                // shared period, data type, version and model. The probe serves as the lookup key,
                // so matching follows ReportProcess equality.
                Long orgid = IDUtils.toLong(row.get("orgid"));
                Long templateId = IDUtils.toLong(row.get("template"));


                // The org gets a list for every row, even when no stored process matches.
                List<ReportProcess> reportProcesses = result.computeIfAbsent(orgid, t -> new ArrayList<>(16));
                ReportProcess reportProcess = new ReportProcess();
                reportProcess.setTemplateId(templateId);
                reportProcess.setEntityId(orgid);
                reportProcess.setPeriodId(periodId);
                reportProcess.setDataTypeId(dataTypeId);
                reportProcess.setVersionId(versionId);
                reportProcess.setModelId(modelId);
                ReportProcess reportProcessFromDb = reportProcessMap.get(reportProcess);
                if(reportProcessFromDb != null  && ReportSubmitRangeController.RPTFILTERSTATUS.contains(reportProcessFromDb.getStatus())){
                    reportProcesses.add(reportProcessFromDb);
                    if(processTaskIdMap != null){
                        // Maps the stored process id to the row's task id; a later row matching
                        // the same process replaces the earlier task id.
                        processTaskIdMap.put(reportProcessFromDb.getId(), IDUtils.toLong(row.get("taskid")));
                    }
                }
            }
        }
        // For TASK entry each org id from the task rows maps to its matched processes, which may
        // be none.
        return result;
    }


}
