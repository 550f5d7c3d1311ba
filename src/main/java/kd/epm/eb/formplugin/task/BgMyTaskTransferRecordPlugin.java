/*
 * Handles the form for one task-transfer record, where the current user approves or rejects a
 * transfer of task packages from the transfer user to the executor. Approval first checks the task
 * process records for each task/org row. It asks for confirmation when the transfer user is no
 * longer among their executors. It then moves execution to the executor in process records,
 * decompositions, approval bills and dispatches, sets the bill status, writes a log and sends a
 * message. Rejection opens a modal to collect a reason, sets the status, and sends a message to
 * the transfer user. Both messages go out on a shared thread pool.
 */
package kd.epm.eb.formplugin.task;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.common.utils.task.TaskDispatchService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BgMyTaskTransferRecordPlugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(BgMyTaskTransferRecordPlugin.class);

    /**
     * The approve and reject toolbar items are shown only while billstatus is "A" and are hidden
     * after either action.
     */
    private static final String BTN_AUDIT = "btn_audit";

    private static final String BTN_UNAUDIT = "btn_unaudit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the "toolbarap" toolbar reach itemClick only because of this
        // registration.
        this.addItemClickListeners(new String[] {"toolbarap"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setUserInfo();
        String billStatus = (String) this.getModel().getValue("billstatus");
        // Any status other than "A", including null, hides both actions, so a decided record
        // cannot be decided again from this form.
        if (!"A".equals(billStatus)) {
            this.getView().setVisible(false, new String[] {BTN_AUDIT, BTN_UNAUDIT});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Before approving, every matching task process record is checked for whether the transfer
        // user is still one of its executors.
        if (BTN_AUDIT.equals(itemKey)) {
            // 查询任务处理记录，判断执行人是否已被更换
            Long transferUserId = this.getModel().getDataEntity().getLong("transfer_user.id");
            DynamicObject[] taskProcessArr = this.getTaskProcessList();
            Set<String> auditTaskSet = new HashSet<>(taskProcessArr.length);
            for (DynamicObject taskProcess : taskProcessArr) {
                DynamicObjectCollection executors = taskProcess.getDynamicObjectCollection("executors");
                Set<Long> oldExecutorIds =
                    executors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet());
                // For example, if the transfer user is 7 and a record's executors are {5, 8}, that
                // record's "task-org" name is collected as changed.
                if (!oldExecutorIds.contains(transferUserId)) {
                    String taskName = taskProcess.getString("task.name");
                    String orgName = taskProcess.getString("org.name");
                    auditTaskSet.add(taskName + "-" + orgName);
                }
            }
            // Any changed record needs confirmation first; only when none changed does approval
            // run at once.
            if (!auditTaskSet.isEmpty()) {
                String msg = String.join(",", auditTaskSet);
                this.getView().showConfirm(
                    ResManager.loadResFormat("任务：%1，执行人已变更，无法转交。", "BgMyTaskTransferRecordPlugin_8", "epm-eb-formplugin", msg),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pass_confirm", this));
            } else {
                doPass();
            }
        } else if (BTN_UNAUDIT.equals(itemKey)) {
            // Rejection opens a modal reason form; its result returns through closedCallBack with
            // the action id "reject_callback".
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("eb_tasktransfer_reject");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("驳回说明", "BgMyTaskTransferRecordPlugin_1", "epm-eb-formplugin"));
            parameter.setCloseCallBack(new CloseCallBack(this, "reject_callback"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        Object returnData = closedCallBackEvent.getReturnData();
        // Closing the reason form without returning data leaves the status unchanged and sends
        // nothing.
        if (returnData == null) {
            return;
        }

        String actionId = closedCallBackEvent.getActionId();
        if ("reject_callback".equals(actionId)) {
            // The returned data is cast to String and used as the reject reason in the message.
            this.updateBillStatus(false);
            this.getView().setVisible(false, new String[] {BTN_AUDIT, BTN_UNAUDIT});
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("驳回成功。", "BgMyTaskTransferRecordPlugin_7", "epm-eb-formplugin"));

            // The package names are read from the model before the task is queued, and the lambda
            // uses this captured value.
            final String taskPackageNames = getTaskPackageNames();
            EpmThreadPools.CommPools.execute(() -> {
                sendMessage(false, taskPackageNames, (String) returnData);
            });
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Approval after the warning runs only when the result is Yes; any other result ends with
        // no change.
        if ("pass_confirm".equals(callBackId) && MessageBoxResult.Yes == result) {
            doPass();
        }
    }

    /**
     * Loads the full data entity so the save writes the whole bill; approval stores "B" and
     * rejection stores "C".
     */
    private void updateBillStatus(boolean isPass) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.set("billstatus", isPass ? "B" : "C");
        SaveServiceHelper.save(new DynamicObject[] {dataEntity});
    }

    /**
     * Executor updates run before the status is saved, so a failure in them leaves the status at
     * "A".
     */
    private void doPass() {
        this.updateTaskExecutor();
        this.updateTaskDecoExecutor();
        this.updateBillStatus(true);
        this.getView().setVisible(false, new String[] {BTN_AUDIT, BTN_UNAUDIT});
        this.getView()
            .showSuccessNotification(ResManager.loadKDString("同意成功。", "BgMyTaskTransferRecordPlugin_6", "epm-eb-formplugin"));

        final String taskPackageNames = getTaskPackageNames();
        // 保存日志
        saveLog(taskPackageNames);
        EpmThreadPools.CommPools.execute(() -> {
            sendMessage(true, taskPackageNames, "");
        });
    }

    /**
     * Package names are put into a set, so repeats across rows appear once, in no fixed order.
     */
    private String getTaskPackageNames() {
        DynamicObjectCollection entityRows = this.getModel().getEntryEntity("entryentity");
        Set<String> taskPackageNameSet = new HashSet<>(entityRows.size());
        for (DynamicObject entityRow : entityRows) {
            taskPackageNameSet.add(entityRow.getString("task_package.name"));
        }
        return String.join(",", taskPackageNameSet);
    }

    private void saveLog(String taskPackageNames) {
        Long transferUserId = this.getModel().getDataEntity().getLong("transfer_user.id");
        UserInfo transferUser = UserUtils.getUserInfo(transferUserId);
        // A transfer user who cannot be resolved is logged with an empty name rather than failing
        // the log.
        String transferUserName = transferUser == null ? "" : transferUser.getName();
        writeLog(ResManager.loadKDString("我执行的任务转交", "BgMyTaskTransferRecordPlugin_9", "epm-eb-formplugin"),
            ResManager.loadResFormat("%1同意了%2转交的任务%3", "BgMyTaskTransferRecordPlugin_10", "epm-eb-formplugin",
                RequestContext.get().getUserName(), transferUserName, taskPackageNames));
    }

    /***
     * 更新任务处理记录的执行人
     */
    private void updateTaskExecutor() {
        // In each task process record, the transfer user is swapped for the executor and the other
        // executors are kept.
        Long transferUserId = this.getModel().getDataEntity().getLong("transfer_user.id");
        Long executorId = this.getModel().getDataEntity().getLong("executor.id");
        DynamicObject[] taskProcessArr = this.getTaskProcessList();
        for (DynamicObject taskProcess : taskProcessArr) {
            DynamicObjectCollection executors = taskProcess.getDynamicObjectCollection("executors");
            // 更新执行人
            Set<Long> oldExecutorIds =
                executors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // Records that no longer hold the transfer user are only logged and left as loaded.
            if (!oldExecutorIds.remove(transferUserId)) {
                log.info("[BgMyTaskTransferRecordPlugin] taskProcess#{} old executors not contains transferUser#{}",
                    taskProcess.getLong("id"), transferUserId);
            } else {
                // The collection is rebuilt from the set, so executors {7, 5} with transfer user 7
                // and executor 9 become {5, 9}; if 9 were already present it appears only once.
                executors.clear();
                oldExecutorIds.add(executorId);
                for (Long userid : oldExecutorIds) {
                    DynamicObject executor = executors.addNew();
                    executor.set("fbasedataid_id", userid);
                }
            }
        }

        // All loaded records are saved, including those left unchanged.
        SaveServiceHelper.save(taskProcessArr);

    }

    /**
     * 更新任务拆解的执行人
     */
    private void updateTaskDecoExecutor() {
        // Each row is keyed "taskId_orgId", the same format as in getTaskProcessList, and the
        // services use these keys.
        Long transferUserId = this.getModel().getDataEntity().getLong("transfer_user.id");
        Long executorId = this.getModel().getDataEntity().getLong("executor.id");
        DynamicObjectCollection entityRows = this.getModel().getEntryEntity("entryentity");
        Set<String> taskOrgSet = new HashSet<>(entityRows.size());
        for (DynamicObject entityRow : entityRows) {
            Long taskId = entityRow.getLong("task.id");
            Long orgId = entityRow.getLong("entity.id");
            taskOrgSet.add(taskId + "_" + orgId);
        }
        Set<Long> oldExecutors = new HashSet<>(1);
        oldExecutors.add(transferUserId);

        TaskDecomposeService taskDecomposeService = TaskDecomposeService.getInstance();
        // The decomposition ids found for the task/org pairs drive both the decomposition update
        // and the approval bill update, replacing the transfer user with the executor.
        List<Long> decomposeIds = taskDecomposeService.queryDecomposeByTaskAndOrg(taskOrgSet);
        taskDecomposeService.updateDecompose(oldExecutors, executorId, decomposeIds);
        taskDecomposeService.updateApproveBill(decomposeIds, executorId, Sets.newHashSet(transferUserId));

        // 同步更新任务下发的执行人
        TaskDispatchService.getInstance().updateTaskDispatchExecutors(oldExecutors, executorId, taskOrgSet);

    }

    /**
     * 展示转交人的用户信息
     */
    private void setUserInfo() {
        // Fills the header with the transfer user's avatar, phone, department, company and
        // position; nothing is shown when no transfer user is set.
        DynamicObject user = (DynamicObject) this.getModel().getValue("transfer_user");
        if (user == null) {
            return;
        }
        // 1. 获取头像
        Long userId = user.getLong("id");
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(userId);
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
        Image pic = this.getControl("userpic");
        pic.setUrl(userPics.get(userId));
        // 2. 电话
        String phone = user.getString("phone");
        Label phoneLab = this.getControl("lab_phone");
        phoneLab.setText(phone);
        // 3. 部门
        DynamicObjectCollection entryColl = user.getDynamicObjectCollection("entryentity");
        // Department, company and position come from the user's first entry row only; with no rows
        // or no department, those labels stay unset.
        if (entryColl.isEmpty())
            return;
        DynamicObject department = entryColl.get(0).getDynamicObject("dpt");
        if (department == null)
            return;
        Label deptLab = this.getControl("lab_dept");
        deptLab.setText(department.getString("name"));
        // 4. 公司
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(department.getLong("id"));
        if (company != null) {
            Label companyLab = this.getControl("lab_company");
            companyLab.setText((String) company.get("name"));
        }
        // 5. 岗位
        String position = entryColl.get(0).getString("position");
        if (position != null) {
            Label positionLab = this.getControl("lab_position");
            positionLab.setText(position);
        }

    }

    /**
     * Builds a localized result message for the transfer user; the content states approval, or
     * rejection with the reject reason on a second line.
     */
    private void sendMessage(boolean isPass, String taskPackageNames, String rejectReason) {
        ILocaleString title = new LocaleString();
        title.setLocaleValue(ResManager.loadKDString("预算编制任务转交结果", "BgMyTaskTransferRecordPlugin_2", "epm-eb-formplugin"));
        StringBuilder msgContent = new StringBuilder();
        if (isPass) {
            msgContent.append(ResManager.loadResFormat("%1同意了%2的任务转交", "BgMyTaskTransferRecordPlugin_3", "epm-eb-formplugin",
                RequestContext.get().getUserName(), taskPackageNames));
        } else {
            msgContent
                .append(ResManager.loadResFormat("%1驳回了%2的任务转交", "BgMyTaskTransferRecordPlugin_4", "epm-eb-formplugin",
                    RequestContext.get().getUserName(), taskPackageNames))
                .append("\n");
            msgContent.append(ResManager.loadResFormat("驳回原因：%1", "BgMyTaskTransferRecordPlugin_5", "epm-eb-formplugin", rejectReason));
        }
        ILocaleString content = new LocaleString();
        content.setLocaleValue(msgContent.toString());
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(ResManager.loadKDString("任务转交", "BgTaskTransferSettingPlugin_4", "epm-eb-formplugin"));

        // The transfer user is read from the form model at send time, as the only recipient.
        Long transferUserId = this.getModel().getDataEntity().getLong("transfer_user.id");
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(transferUserId);

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Loads the eb_taskprocess records whose task and org pair matches a row of the entry grid.
     */
    private DynamicObject[] getTaskProcessList() {
        DynamicObjectCollection entityRows = this.getModel().getEntryEntity("entryentity");
        Set<Long> taskIds = new HashSet<>(entityRows.size());
        Set<Long> orgIds = new HashSet<>(entityRows.size());
        Set<String> taskOrgSet = new HashSet<>(entityRows.size());
        for (DynamicObject entityRow : entityRows) {
            Long taskId = entityRow.getLong("task.id");
            taskIds.add(taskId);
            Long orgId = entityRow.getLong("entity.id");
            orgIds.add(orgId);
            taskOrgSet.add(taskId + "_" + orgId);
        }
        // Separate "in" filters on task ids and org ids match every combination, so rows (t1, o1)
        // and (t2, o2) would also load (t1, o2).
        QFilter qFilter = new QFilter("task.id", "in", taskIds);
        qFilter.and(new QFilter("org.id", "in", orgIds));
        DynamicObject[] taskProcessArr = BusinessDataServiceHelper.load("eb_taskprocess",
            "task.id,task.name,org.id,org.name,executors", qFilter.toArray());
        List<DynamicObject> matched = new ArrayList<>(taskProcessArr.length);
        for (DynamicObject taskProcess : taskProcessArr) {
            // Keeps only exact task/org pairs from the grid, which drops cross combinations such
            // as (t1, o2).
            if (taskOrgSet.contains(taskProcess.getLong("task.id") + "_" + taskProcess.getLong("org.id"))) {
                matched.add(taskProcess);
            }
        }
        return matched.toArray(new DynamicObject[0]);
    }

}
