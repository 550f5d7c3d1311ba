/*
 * Lists maintenance execution plans ("eb_mnt_executeplan") for one model and lets the user cancel,
 * re-execute or delete the selected plans. The chosen model id is kept in the page cache under
 * "model": getModelId reads it back, falling back to the form field, and getqFilter turns it into
 * the list filter, so any code that changes the model must update the cache before refreshing.
 * Toolbar clicks check the selected rows and open a confirm box. confirmCallBack then reloads the
 * plans, dispatches to handleCancel, handleExecute or a delete, and refreshes the list. A wrapped
 * data provider fills the display-only content and channel columns of each loaded page.
 */
package kd.epm.eb.formplugin.adminmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.RemindEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.task.notice.ScheduleHelper;

/**
 * Acts as its own list data provider listener, so it can decorate rows, and as an F7 listener, so
 * it can restrict the model picker; confirm and close callbacks also come back to this instance.
 */
public class MntExecutePlanListPlugin extends AbstractListPlugin implements CreateListDataProviderListener, BeforeF7SelectListener{

    private static final Log log = LogFactory.getLog(MntExecutePlanListPlugin.class);

    /**
     * One key serves four roles: the header field, the page cache entry, the custom parameter read
     * on open, and the plan column used in the list filter.
     */
    private static final String MODEL = "model";
    private static final String BILLLIST = "billlistap";
    private static final String TOOLBARAP = "toolbarap";

    @Override
    public void initialize() {
        // Registered in initialize so the decorating provider is in place before the list loads
        // its first page.
        BillList billList = this.getControl(BILLLIST);
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);

        BasedataEdit modelBaseDate = this.getView().getControl(MODEL);
        modelBaseDate.addBeforeF7SelectListener(this);

        // 设置列表过滤条件
        BillList billList = this.getControl(BILLLIST);
        // The filter is rebuilt on every list query, so paging or a platform-driven reload still
        // limits rows to the cached model.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                QFilter qFilter = getqFilter();
                setFilterEvent.getQFilters().add(qFilter);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //先从参数中取体系，否则取用户上次选择的体系
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(MODEL));
        // A model passed by the caller wins; only when none is passed does the parent view's
        // remembered selection apply.
        if(IDUtils.isNull(modelId)) {
            modelId = UserSelectUtils.getUserSelectModelId(this.getView().getParentView());
        }
        // The id is cached before refreshing because getqFilter reads the cache, not the field.
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            this.getPageCache().put(MODEL, modelId.toString());
            this.modelChanged(modelId);
        }else{
            // With no model resolved the cache stays empty, so the refresh below filters on model
            // -1.
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb\u3002", "VersionCopyRecordListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        this.refreshBillList();
    }

    /**
     * Rebuilds the filter from the cache, clears the selection so rows picked under an earlier
     * model cannot reach the toolbar actions, and reloads.
     */
    private void refreshBillList() {
        QFilter qFilter = getqFilter();
        BillList billList = this.getView().getControl(BILLLIST);
        billList.setFilter(qFilter);
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * 当体系切换时，触发数据刷新
     * @param modelId
     */
    public void modelChanged(Long modelId){
        this.getPageCache().put(MODEL, modelId.toString());
        this.refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the model field matters here; picking a model also stores it as the user's
        // selection in the parent view for the next visit.
        if(MODEL.equals(key)){
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if(model != null){
                Long modelId = model.getLong("id");
                UserSelectUtils.saveUserSelectModelId(this.getView().getParentView(), modelId);
                this.modelChanged(modelId);
            }else{
                // Clearing the cache makes getqFilter fall back to -1 instead of keeping the
                // previous model's rows.
                this.getPageCache().put(MODEL, null);
                this.refreshBillList();
            }
        }
    }

    /**
     * Builds "model = id" from the cache. For example, a cache holding "123" gives model = 123,
     * while an empty cache gives model = -1. getModelId is only reached when the cache has a
     * value, so its 0 fallback is not used here.
     */
    protected QFilter getqFilter() {
        Long modelIdLong = -1L;
        if(StringUtils.isNotEmpty(this.getPageCache().get(MODEL))) {
            modelIdLong = getModelId();
        }
        return new QFilter(MODEL, "=", modelIdLong);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        // 加载数据时，主题、正文合并在一列中；通道显示
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                for (DynamicObject allRow : allRows) {
                    DynamicObject announcementcontent = allRow.getDynamicObject("announcementcontent");
                    if(announcementcontent != null){
                        StringBuilder content = new StringBuilder();
                        // The title line and body line are joined by a literal backslash followed
                        // by n, two characters, not by a newline character.
                        content.append(ResManager.loadResFormat("\u4e3b\u9898\uff1a%1;","MntExecutePlanListPlugin_0", "epm-eb-formplugin",new Object[]{announcementcontent.getString("title")})).append("\\n")
                                .append(ResManager.loadResFormat("\u6b63\u6587\uff1a%1;","MntExecutePlanListPlugin_19", "epm-eb-formplugin", new Object[]{announcementcontent.getString("content")}));
                        allRow.set("content", content.toString());

                        // The channel is always the first label; the second label is appended only
                        // when the announcement is flagged for the message center.
                        boolean pushmessagecenter = allRow.getBoolean("announcementcontent.pushmessagecenter");
                        if(pushmessagecenter){
                            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("\u5f39\u7a97\uff1b", "MntExecutePlanListPlugin_1", "epm-eb-formplugin", new Object[0]));
                            final String title = ResManager.loadKDString("\u6d88\u606f\u4e2d\u5fc3\uff1b", "MntExecutePlanListPlugin_2", "epm-eb-formplugin", new Object[0]);
                            stringBuilder.append(title);
                            String channel = stringBuilder.toString();
                            allRow.set("channel", channel);
                        }else{
                            String channel = ResManager.loadKDString("\u5f39\u7a97\uff1b","MntExecutePlanListPlugin_1", "epm-eb-formplugin", new Object[0]);
                            allRow.set("channel", channel);
                        }

                    }
                }
                return allRows;
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the model field's picker is filtered, using the parent view; other F7 fields get
        // nothing from this plugin.
        if(MODEL.equals(key)){
            PluginUtils.setModelFilter(e, this.getView().getParentView());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("btn_refresh".equals(itemKey)) {
            refreshBillList();
        } else if ("btn_executelog".equals(itemKey)) {
            // Opens the execution log list in a new main tab for the current model; getModelId
            // yields 0 when no model is set.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_mnt_executeloglist");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setShowTitle(true);
            // 传当前体系的id
            formShowParameter.setCustomParam("model", getModelId());
            this.getView().showForm(formShowParameter);
        } else if ("btn_cancel".equals(itemKey) || "btn_execute".equals(itemKey) || "btn_delete".equals(itemKey)) {
            BillList billList = this.getControl(BILLLIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u64cd\u4f5c\u7684\u6570\u636e", "MntExecutePlanListPlugin_4", "epm-eb-formplugin", new Object[0]));
            } else {
                // Primary keys go into a set, so a row selected twice is loaded and handled once.
                Set<Object> planIdSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                // Loads exactly the fields that the status checks below and the handlers rely on:
                // status, start time, remind setting and the job entries with their schedule
                // references.
                DynamicObject[] planDyns = BusinessDataServiceHelper.load("eb_mnt_executeplan",
                        "id,model,plan,status,announcementcontent.starttime,announcementcontent.remind,job_entry,job_entry.plan"
                        , new QFilter[]{new QFilter("id", "in", planIdSet)});

                if ("btn_cancel".equals(itemKey)) {
                    // 撤销
                    Optional<DynamicObject> first = Arrays.stream(planDyns).filter(x ->
                            PlanStatusEnum.CANCEL.getIndex().equals(x.getString("status"))
                                    || PlanStatusEnum.END.getIndex().equals(x.getString("status"))).findFirst();
                    if(first.isPresent()){
                        this.getView().showErrorNotification(ResManager.loadKDString("\u4ec5\u8ba1\u5212\u3001\u6267\u884c\u4e2d\u7684\u65b9\u6848\u53ef\u64a4\u9500", "MntExecutePlanListPlugin_3", "epm-eb-formplugin", new Object[0]));
                    } else {

                        // Only asks for confirmation; the work runs in confirmCallBack under
                        // "cancelCallBack".
                        this.getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u53d6\u6d88\u6240\u9009\u7684\u6267\u884c\u8ba1\u5212\uff1f", "MntExecutePlanListPlugin_9", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancelCallBack", this));
                    }
                } else if ("btn_execute".equals(itemKey)) {
                    // 执行
                    if(planDyns.length>1){
                        this.getView().showErrorNotification(ResManager.loadKDString("\u5355\u6b21\u53ea\u80fd\u6267\u884c\u4e00\u6761\u8bb0\u5f55", "MntExecutePlanListPlugin_7", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    // 已撤销的才可执行
                    DynamicObject selectPlanDyn = planDyns[0];
                    // Only a plan in CANCEL status can be executed again.
                    if(!PlanStatusEnum.CANCEL.getIndex().equals(selectPlanDyn.getString("status"))){
                        this.getView().showErrorNotification(ResManager.loadKDString("\u4ec5\u5df2\u64a4\u9500\u7684\u65b9\u6848\u53ef\u6267\u884c", "MntExecutePlanListPlugin_6", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // 每个体系下存在其他状态为计划或执行中的执行计划就无法执行
                    QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
                    qFilter.and("status", "in", Arrays.asList(PlanStatusEnum.WAIT.getIndex(), PlanStatusEnum.EXECUTING.getIndex()));
                    qFilter.and("id", "!=", selectPlanDyn.getLong("id"));
                    DynamicObject[] ids = BusinessDataServiceHelper.load("eb_mnt_executeplan", "id", new QFilter[]{qFilter});
                    if(ids!=null && ids.length>0){
                        this.getView().showErrorNotification(ResManager.loadKDString("\u6bcf\u4e2a\u4f53\u7cfb\u53ea\u80fd\u6709\u4e00\u6761\u72b6\u6001\u4e3a\u8ba1\u5212\u6216\u6267\u884c\u4e2d\u7684\u6267\u884c\u8ba1\u5212", "MntExecutePlanListPlugin_8", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    this.getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u91cd\u65b0\u6267\u884c\u5df2\u9009\u8ba1\u5212\uff1f", "MntExecutePlanListPlugin_10", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("executeCallBack", this));
                } else if ("btn_delete".equals(itemKey)) {
                    // 删除
                    Optional<DynamicObject> first = Arrays.stream(planDyns).filter(x -> PlanStatusEnum.WAIT.getIndex().equals(x.getString("status")) || PlanStatusEnum.EXECUTING.getIndex().equals(x.getString("status"))).findFirst();
                    if(first.isPresent()){
                        this.getView().showErrorNotification(ResManager.loadKDString("\u4ec5\u5df2\u64a4\u9500\u3001\u5b8c\u6210\u7684\u65b9\u6848\u53ef\u5220\u9664", "MntExecutePlanListPlugin_5", "epm-eb-formplugin", new Object[0]));
                    } else {
                        this.getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u5220\u9664\u5df2\u9009\u8ba1\u5212\uff1f", "MntExecutePlanListPlugin_11", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteCallBack", this));
                    }
                }
            }
        }
    }

    /**
     * 执行
     * @param planDyns
     * @param selectPlanDyn
     */
    private void handleExecute(DynamicObject[] planDyns, DynamicObject selectPlanDyn) {
        // 当前时间后推10分钟
        Date now = new Date(TimeServiceHelper.now().getTime() + 10*60*1000L);
        Date starttime = selectPlanDyn.getDate("announcementcontent.starttime");
        if(starttime.compareTo(now) >= 0){
            // 多个计划 job_entry 可能重复,需要去重
            Set<String> planIds = new HashSet<>(16);
            for (DynamicObject planDyn : planDyns) {
                DynamicObjectCollection job_entry = planDyn.getDynamicObjectCollection("job_entry");
                for (DynamicObject dynamicObject : job_entry) {
                    planIds.add(dynamicObject.getString("plan.id"));
                }
            }
            if(CollectionUtils.isNotEmpty(planIds)) {
                log.info("\u91cd\u542f\u6267\u884c\u8ba1\u5212\uff1a{}", planIds);
                // Sets every referenced schedule record's status to "1", the opposite of the "0"
                // written by handleCancel, and pushes them through ScheduleHelper.updatePlan.
                DynamicObject[] load = BusinessDataServiceHelper.load("sch_schedule", "id,status", new QFilter[]{new QFilter("id", "in", planIds)});
                if (load != null && load.length > 0) {
                    for (DynamicObject dynamicObject : load) {
                        dynamicObject.set("status", "1");
                    }
                    ScheduleHelper.updatePlan(load);
                }
            }

            if(planDyns!=null && planDyns.length>0){
                // 修改执行任务
                List<String> executeIds = new ArrayList<>(planDyns.length);
                List<String> waitIds = new ArrayList<>(planDyns.length);
                for (DynamicObject planDyn : planDyns) {
                    // 取该方案的通知信息与通知时间
                    RemindEnum remindEnumByIndex = RemindEnum.getRemindEnumByIndex(planDyn.getString("announcementcontent.remind"));
                    // 若执行时间 < 当前时间 + 提前发送时间时，允许修改状态为执行中。否则状态修改为计划中
                    if(TimeServiceHelper.now().compareTo(new Date(planDyn.getDate("announcementcontent.starttime").getTime() - remindEnumByIndex.getMillis())) > 0){
                        planDyn.set("status", PlanStatusEnum.EXECUTING.getIndex());
                        executeIds.add(planDyn.getString("id"));
                    }else{
                        planDyn.set("status", PlanStatusEnum.WAIT.getIndex());
                        waitIds.add(planDyn.getString("id"));
                    }
                }

                // 记录修改日志
                final String opName = ResManager.loadKDString("\u6267\u884c", "MntExecutePlanListPlugin_16", "epm-eb-formplugin", new Object[0]);
                if(CollectionUtils.isNotEmpty(executeIds)){
                    String opDescription = ResManager.loadResFormat("\u8ba1\u5212id\uff1a%1,\u72b6\u6001\uff1a%2", "MntExecutePlanListPlugin_14", "epm-eb-formplugin", new Object[]{String.join(",", executeIds), PlanStatusEnum.EXECUTING.getTitle()});
                    OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan", opName, opDescription);
                }
                if(CollectionUtils.isNotEmpty(waitIds)){
                    String opDescription = ResManager.loadResFormat("\u8ba1\u5212id\uff1a%1,\u72b6\u6001\uff1a%2", "MntExecutePlanListPlugin_14", "epm-eb-formplugin", new Object[]{String.join(",", waitIds), PlanStatusEnum.WAIT.getTitle()});
                    OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan", opName, opDescription);
                }
                // Status changes reach the database only here, after both log entries are written.
                SaveServiceHelper.save(planDyns);
            }
        }else{
            // 公告
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_announcement");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("modelid", selectPlanDyn.getLong("model.id"));
            formShowParameter.setCustomParam("planid", selectPlanDyn.getLong("id"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "resetExecutePlan"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the announcement form's close, tagged "resetExecutePlan", triggers a refresh here.
        if("resetExecutePlan".equals(actionId)){
            this.refreshBillList();
        }

    }

    /**
     * 取消
     * @param planIdSet
     * @param planDyns
     */
    private void handleCancel(Set<Object> planIdSet, DynamicObject[] planDyns) {
        // 停用平台中对应的调度计划
        // 多个计划 job_entry 可能重复,需要去重
        Set<String> planIds = new HashSet<>(16);
        Set<Long> modelIds = new HashSet<>(16);
        for (DynamicObject planDyn : planDyns) {
            DynamicObjectCollection job_entry = planDyn.getDynamicObjectCollection("job_entry");
            for (DynamicObject dynamicObject : job_entry) {
                planIds.add(dynamicObject.getString("plan.id"));
                modelIds.add(planDyn.getLong("model.id"));
            }
        }

        log.info("\u4fee\u6539\u8c03\u5ea6\u7cfb\u7edf\u4fe1\u606f\uff1a{}", planIds);
        if(CollectionUtils.isNotEmpty(planIds)) {
            // Every referenced schedule record gets status "0" through ScheduleHelper.updatePlan,
            // which undoes the "1" set by handleExecute.
            DynamicObject[] load = BusinessDataServiceHelper.load("sch_schedule", "id,status", new QFilter[]{new QFilter("id", "in", planIds)});
            if (load != null && load.length > 0) {
                for (DynamicObject dynamicObject : load) {
                    dynamicObject.set("status", "0");
                }
                ScheduleHelper.updatePlan(load);
            }
        }

        log.info("\u4fee\u6539\u9884\u7b97\u7cfb\u7edf\u4fe1\u606f\uff1a{}", planIdSet);
        // 执行计划状态修改为已撤销
        if(planDyns!=null && planDyns.length>0){
            List<String> idSet = new ArrayList<>(planDyns.length);
            for (DynamicObject planDyn : planDyns) {
                planDyn.set("status", PlanStatusEnum.CANCEL.getIndex());
                idSet.add(planDyn.getString("id"));
            }

            // 记录修改日志
            final String opName = ResManager.loadKDString("\u53d6\u6d88\u6267\u884c\u8ba1\u5212", "MntExecutePlanListPlugin_13", "epm-eb-formplugin", new Object[0]);
            String opDescription = ResManager.loadResFormat("\u8ba1\u5212id\uff1a%1,\u72b6\u6001\uff1a%2", "MntExecutePlanListPlugin_14", "epm-eb-formplugin", new Object[]{String.join(",", idSet), PlanStatusEnum.CANCEL.getTitle()});
            OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan", opName, opDescription);
            SaveServiceHelper.save(planDyns);
        }

        if(CollectionUtils.isNotEmpty(modelIds)) {
            // 处于管理员模式的体系退出管理员模式
            QFilter qFilter = new QFilter("id", "in", modelIds);
            qFilter.and("currentmode", "=", CurrentModeEnum.ADMIN.getIndex());
            DynamicObject[] load = BusinessDataServiceHelper.load("epm_model", "id,currentmode", new QFilter[]{qFilter});
            if (load != null && load.length > 0) {
                List<String> idSet = new ArrayList<>(load.length);
                for (DynamicObject dynamicObject : load) {
                    dynamicObject.set("currentmode", CurrentModeEnum.EMPTYMODE.getIndex());
                    idSet.add(dynamicObject.getString("id"));
                }
                log.info("\u4fee\u6539\u4f53\u7cfb\u4e3a\u7f16\u5236\u6a21\u5f0f\uff1a{}", load.length);

                // 记录修改日志
                final String opName = ResManager.loadKDString("\u53d6\u6d88\u6267\u884c\u8ba1\u5212", "MntExecutePlanListPlugin_13", "epm-eb-formplugin", new Object[0]);
                String opDescription = ResManager.loadResFormat("\u4fee\u6539\u4f53\u7cfb\uff1a%1\u7684\u72b6\u6001\u4e3a\uff1a%2", "MntExecutePlanListPlugin_15", "epm-eb-formplugin", new Object[]{String.join(",", idSet), CurrentModeEnum.NORMAL.getDesc()});
                OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan", opName, opDescription);
                SaveServiceHelper.update(load);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            BillList billList = this.getControl(BILLLIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if(CollectionUtils.isNotEmpty(selectedRows)){
                Set<Object> planIdSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                DynamicObject[] planDyns = BusinessDataServiceHelper.load("eb_mnt_executeplan",
                        "id,model,plan,status,announcementcontent.starttime,announcementcontent.remind,job_entry,job_entry.plan"
                        , new QFilter[]{new QFilter("id", "in", planIdSet)});
                if ("cancelCallBack".equals(callBackId)) {
                    handleCancel(planIdSet, planDyns);
                }else if ("executeCallBack".equals(callBackId)) {
                    // itemClick allowed one row for execute, so the first loaded plan is the one
                    // that was checked.
                    handleExecute(planDyns, planDyns[0]);
                }else if ("deleteCallBack".equals(callBackId)) {
                    if(CollectionUtils.isNotEmpty(planIdSet)) {
                        log.info("\u5220\u9664\u8ba1\u5212\uff1a{}", planIdSet);
                        // Deletes by the selected primary keys and then logs those keys as strings
                        // joined by commas.
                        DeleteServiceHelper.delete("eb_mnt_executeplan", new QFilter[]{new QFilter("id", "in", planIdSet)});
                        final String opName = ResManager.loadKDString("\u5220\u9664", "MntExecutePlanListPlugin_17", "epm-eb-formplugin", new Object[0]);
                        if(CollectionUtils.isNotEmpty(planIdSet)) {
                            Set<String> collect = planIdSet.stream().map(String::valueOf).collect(Collectors.toSet());
                            String opDescription = ResManager.loadResFormat("\u5220\u9664\u6267\u884c\u8ba1\u5212\uff1a%1", "MntExecutePlanListPlugin_18", "epm-eb-formplugin", new Object[]{String.join(",", collect)});
                            OperationLogUtil.log(ApplicationTypeEnum.BGMD.getAppnum(), "eb_mnt_executeplan", opName, opDescription);
                        }
                    }

                }
                // Any confirmed action ends with a refresh, which also clears the selection.
                this.refreshBillList();
            }
        }
    }

    @Override
    public Long getModelId(){
        String modelId = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if (model == null){
                return 0L;
            }
            modelId = model.getString("id");
            this.getPageCache().put(MODEL, modelId);
        }
        return Long.valueOf(modelId);
    }
}
