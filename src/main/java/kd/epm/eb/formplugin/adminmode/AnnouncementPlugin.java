/*
 * Drives a modal form for composing an announcement for one model and either saving it as a
 * reusable notice scheme or saving it as announcement content with a notice schedule. On creation
 * the fields are prefilled from the execution plan named by the parent's "planid" parameter or,
 * failing that, from the scheme numbered "default". Picking another scheme in "mntscheme" reloads
 * title, content and push settings. The instant-push flag decides whether the time fields are
 * cleared or given defaults. "btn_save" collects a number and name through a child form and saves
 * a new eb_mntscheme on its close callback. "btnok" checks the times, saves an
 * eb_announcement_content record, creates the notice and closes the view.
 */
package kd.epm.eb.formplugin.adminmode;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.task.notice.ScheduleHelper;

/**
 * Also acts as the F7 listener for the scheme field, so beforeF7Select here narrows the schemes
 * offered.
 */
public class AnnouncementPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    //保存为通知方案
    private static final String BTN_SAVE = "btn_save";
    //保存
    private static final String BTN_OK = "btnok";
    /**
     * Action id given to the child form's close callback; closedCallBack matches it before
     * treating the return data as scheme number and name.
     */
    private static final String ANNOUNCEMENTADDCLOSECALLBACK_EB = "announcementaddclosecallback_eb";

    //通知消息的通知方案
    private DynamicObject mntScheme;
    private static final Log log = LogFactory.getLog(AnnouncementPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听按钮
        this.addClickListeners(BTN_SAVE,BTN_OK);
        //注册基础资料事件的过滤监听事件
        BasedataEdit modelBaseDate = this.getView().getControl("mntscheme");
        // Registering this plugin routes the scheme lookup's open event to beforeF7Select.
        modelBaseDate.addBeforeF7SelectListener(this);
    }

    /**
     * @param beforeF7SelectEvent F7过滤监听事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //通知方案
        if(beforeF7SelectEvent.getProperty().getName().equals("mntscheme")){
            //按编码、用途和方案类型过滤F7
            QFilter filter = new QFilter("number", "!=", "defaultclose");
            // These are the same purpose and scheme type criteria that getDefaultScheme uses and
            // that saveMntScheme writes (schemetype "1"), so newly saved schemes show up in the
            // lookup; only the "defaultclose" scheme is left out.
            filter.and("purpose", "=", PurposeTypeEnum.OPERATION.getValue());
            filter.and("schemetype","=","1");
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(filter));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Returns either a transient scheme built from the plan or the stored "default" scheme, or
        // null when neither exists.
        DynamicObject defaultScheme = getDefaultScheme();
        if (defaultScheme != null) {
            refreshViewByScheme(defaultScheme);
            // refreshViewByScheme ends in switchTimeSet, which overwrites the start time and
            // clears end time and reminder. For a scheduled plan the plan's own values are written
            // back afterwards so they are not lost.
            if (getPlanId() != null && getPlanId() != 0L && !defaultScheme.getBoolean("instantpush")) {
                this.getModel().setValue("starttime", defaultScheme.get("starttime"));
                this.getModel().setValue("endtime", defaultScheme.get("endtime"));
                this.getModel().setValue("remind", defaultScheme.get("remind"));
            }
        }

        // The start picker cannot go earlier than now and is paired with "endtime" as its end
        // date.
        DateTimeEdit dateTimeEdit = this.getControl("starttime");
        if (dateTimeEdit != null) {
            dateTimeEdit.setMinDate(TimeServiceHelper.now());
            dateTimeEdit.setIsStartDate(true);
            dateTimeEdit.setRelatedDate("endtime");
        }

        DateTimeEdit endTimeEdit = this.getControl("endtime");
        if (endTimeEdit != null) {
            endTimeEdit.setMinDate(TimeServiceHelper.now());
        }
    }

    private void refreshViewByScheme(DynamicObject defaultScheme) {
        this.getModel().setValue("mntscheme", defaultScheme.getString("id"));
        this.getModel().setValue("title", defaultScheme.getString("title"));

        String content = defaultScheme.getString("content");

        DynamicObject modelInfo = getModelInfo();

        if (content.contains("@model_number@") && modelInfo != null) {
            content = content.replace("@model_number@", modelInfo.getString("shownumber"));
        }

        if (content.contains("@model_name@") && modelInfo != null) {
            content = content.replace("@model_name@", modelInfo.getLocaleString("name").getLocaleValue());
        }

        this.getModel().setValue("content", content);
        this.getModel().setValue("pushmessagecenter", defaultScheme.getBoolean("pushmessagecenter"));
        this.getModel().setValue("pushtimeassistant", defaultScheme.getBoolean("pushtimeassistant"));
        this.getModel().setValue("instantpush", defaultScheme.getBoolean("instantpush"));
        // Runs last, so it resets the time fields on every scheme change; callers that need
        // specific times must set them after this call.
        switchTimeSet(defaultScheme.getBoolean("instantpush"));
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both registered buttons arrive here and are told apart by their key.
        String key = ((Button) evt.getSource()).getKey();

        switch (key){
            case BTN_SAVE:
                // Both buttons are gated by the same title and content length check.
                if (AdminModelUtil.checkTitleAndContentLength(getView(), getModel())) {
                    openAnnouncementAddPage();
                }
                break;
            case BTN_OK:
                // 保存通知内容并进行通知计划的创建
                if (AdminModelUtil.checkTitleAndContentLength(getView(), getModel())) {
                    saveAnouncementContent(getSchemeId(), getModelId());
                }
                break;
        }
    }

    /**
     *
     * @return 父界面传过来的模型ID
     */
    @Override
    public Long getModelId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Null when the parent passed no "modelid"; saveAnouncementContent then returns without
        // saving or any message.
        return (Long)formShowParameter.getCustomParam("modelid");
    }

    /**
     * @return 模型信息
     */
    public DynamicObject getModelInfo() {
        // Reads only name, number and shownumber of the model; used for placeholder replacement.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "name,number,shownumber", new QFilter[]{new QFilter("id", "=", this.getModelId())});
        return dynamicObject;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change row is read, so a batch change is handled as its first value.
        ChangeData changeData = changeSet[0];
        Object propValue = changeData.getNewValue();
        // 选择了方案后切换界面显示内容
        if ("mntscheme".equals(name) && propValue instanceof DynamicObject){
            DynamicObject obj = (DynamicObject) propValue;
            Long id = (Long) obj.get("id");
            // Loads the full eb_mntscheme record by the selected id and keeps it in the mntScheme
            // field before refreshing the form from it.
            mntScheme = BusinessDataServiceHelper.loadSingle(id,"eb_mntscheme");
            if (null != mntScheme) {
                refreshViewByScheme(mntScheme);
            }
        }
        // 即时、定时切换
        if ("instantpush".equals(name) && propValue != null) {
            Boolean value = (Boolean) propValue;
            switchTimeSet(value);
        }
    }

    /**
     * true clears start, end and reminder. false sets the start to now plus 11 minutes, e.g. 10:00
     * gives 10:11, which clears the stricter-than-10-minutes check in saveAnouncementContent. It
     * also clears the end and sets the reminder to 1. The time panel is editable only for
     * scheduled push.
     */
    private void switchTimeSet(Boolean invisible) {
        if (invisible) {
            //即时
            this.getModel().setValue("starttime", null);
            this.getModel().setValue("endtime", null);
            this.getModel().setValue("remind", null);
        } else {
            //定时
            //默认修改为，十一分钟之后
            this.getModel().setValue("starttime", new Date(TimeServiceHelper.now().getTime() + 11*60*1000));
            this.getModel().setValue("endtime", null);
            //默认是提醒
            this.getModel().setValue("remind",1);
        }
        //其余控件不可用
        this.getView().setEnable(!invisible, "flexpanelap3");
    }

    /**
     *
     * @return 方案id
     */
    private Long getSchemeId() {
        // Null when no scheme is selected, which makes btnok do nothing.
        DynamicObject object = (DynamicObject) this.getModel().getValue("mntscheme");
        if (object != null) {
            return object.getLong("id");
        }
        return null;
    }

    /**
     * 弹框回调事件
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if(ANNOUNCEMENTADDCLOSECALLBACK_EB.equals(key)){
            Object returndata = closedCallBackEvent.getReturnData();
            if (returndata != null){
                // The child form returns a serialized string that deserializes to a map holding
                // "number" and "name".
                Map<String, Object> returnObj = (Map<String,Object>)ObjectSerialUtil.deSerializedBytes((String)returndata);
                saveMntScheme(returnObj);
            }
        }
    }

    /**
     * The child form opens modally as a child of this page; its result comes back through
     * closedCallBack under ANNOUNCEMENTADDCLOSECALLBACK_EB.
     */
    private void openAnnouncementAddPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this,ANNOUNCEMENTADDCLOSECALLBACK_EB);
        formShowParameter.setFormId("eb_announcement_add");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 保存方案
     * @param map 方案编码和名称
     */
    private void saveMntScheme(Map<String, Object> map) {
        // Builds a new scheme from the current form values plus the number and name from the child
        // form, with purpose and schemetype fixed to "1".
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_mntscheme");
        object.set("number", map.get("number"));
        object.set("name", map.get("name"));
        object.set("purpose", "1");
        object.set("able", true);
        object.set("title", this.getModel().getValue("title"));
        object.set("content", this.getModel().getValue("content"));
        object.set("pushmessagecenter", this.getModel().getValue("pushmessagecenter"));
        object.set("pushtimeassistant", this.getModel().getValue("pushtimeassistant"));
        object.set("instantpush", this.getModel().getValue("instantpush"));
        object.set("starttime", this.getModel().getValue("starttime"));
        object.set("schemetype","1");
        Object endtime = this.getModel().getValue("endtime");
        // The end time is written only when one was entered; other fields are copied even if null.
        if (endtime != null){
            object.set("endtime", endtime);
        }

        object.set("remind", this.getModel().getValue("remind"));

        DynamicObject[] dynamicObjects = {object};
        try {
            Object[] save = SaveServiceHelper.save(dynamicObjects);
            if (save.length > 0){
                // Copies the generated id onto the object so refreshViewByScheme selects the new
                // scheme; this also resets the time fields through switchTimeSet.
                object.set("id", ((DynamicObject)save[0]).getLong("id"));
                refreshViewByScheme(object);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnnouncementPlugin_1", "epm-eb-formplugin",new Object[0]));
        } catch (Exception e) {
            // Any failure, including from the refresh, is rethrown as a business exception
            // carrying only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 保存通知内容并进行通知计划的创建
     * @param schemeId 方案id
     * @param modelId 模型id
     */
    private void saveAnouncementContent(Long schemeId,Long modelId) {
        // Both ids are required; without them nothing is saved and no message is shown.
        if (modelId == null || schemeId == null)
            return;
        Object instantpush = this.getModel().getValue("instantpush");
        // Time rules apply only to scheduled push; a null flag or instant push skips them.
        if (instantpush != null && !((Boolean) instantpush).booleanValue()) {
            Object starttime = this.getModel().getValue("starttime");
            if (starttime != null) {
                Date start = (Date) starttime;
                Calendar calendar = Calendar.getInstance();
                // 600000 ms is 10 minutes, and the start must be strictly later than now plus
                // that. With now at 10:00, a start of 10:10 is rejected and 10:11 passes.
                calendar.setTime(new Date(TimeServiceHelper.now().getTime() + 600000));
                if (start.compareTo(calendar.getTime()) <= 0) {
                    //定时执行时，开始时间必须比当前时间晚10分钟以上
                    this.getView().showErrorNotification(ResManager.loadKDString("开始时间比当前时间少于10分钟，请重新设置。", "AnnouncementPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if (this.getModel().getValue("endtime") != null) {
                    Date end = (Date) this.getModel().getValue("endtime");
                    // An end equal to the start is rejected as well as an earlier one.
                    if (end.compareTo(start) <= 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("结束时间不能早于开始时间。", "AnnouncementPlugin_3", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_announcement_content");
        object.set("mntscheme",schemeId);
        object.set("model",modelId);
        object.set("title", this.getModel().getValue("title"));
        object.set("content", this.getModel().getValue("content"));
        object.set("pushmessagecenter", this.getModel().getValue("pushmessagecenter"));
        object.set("pushtimeassistant", this.getModel().getValue("pushtimeassistant"));
        object.set("instantpush", this.getModel().getValue("instantpush"));
        object.set("starttime", this.getModel().getValue("starttime"));
        object.set("endtime", this.getModel().getValue("endtime"));
        object.set("remind", this.getModel().getValue("remind"));
        object.set("createrfield", getUserId());
        object.set("createdatefield", TimeServiceHelper.now());
        DynamicObject[] dynamicObjects = {object};
        try {
            Object[] save = SaveServiceHelper.save(dynamicObjects);
            if (save.length > 0){
                // The notice is created from the unsaved object plus the id returned by the save,
                // along with the app id and the plan id. The plan id may be null or 0 when not
                // opened from a plan.
                ScheduleHelper.createNotice(object, ((DynamicObject)save[0]).getLong("id"), this.getView().getFormShowParameter().getAppId(), false, PurposeTypeEnum.OPERATION, getPlanId() );
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnnouncementPlugin_1", "epm-eb-formplugin",new Object[0]));

            String opName = ResManager.loadKDString("保存","AnnouncementPlugin_0", "epm-eb-formplugin",new Object[0]);
            // The log entry records the id of the saved announcement content.
            String opDescription = ResManager.loadResFormat("新增执行计划:%1","AnnouncementPlugin_7", "epm-eb-formplugin",new Object[]{((DynamicObject)save[0]).getLong("id")} );
            this.writeLog(opName, opDescription);

            // The form closes only after save, notice creation and logging all succeeded; any
            // exception skips it.
            this.getView().close();
        } catch (Exception e) {
            log.error("saveAnouncementContent:",e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * With a nonzero plan id and an existing plan, builds an unsaved eb_mntscheme whose id is the
     * plan's scheme and whose texts, flags and times come from the plan's announcement content.
     * Otherwise it queries the scheme numbered "default" with the lookup's purpose and type
     * filters, and may return null.
     */
    private DynamicObject getDefaultScheme() {
        //如果父界面上传了planId 说明是从执行计划点进来的 需要打开正确的模板
        if(getPlanId() != null && getPlanId() != 0L){
            DynamicObject dynamicObject  = BusinessDataServiceHelper.loadSingle(getPlanId(), "eb_mnt_executeplan");//查询执行计划
            if (dynamicObject != null) {
                DynamicObject temp =  BusinessDataServiceHelper.newDynamicObject("eb_mntscheme");
                temp.set("id",dynamicObject.getLong("mntscheme.id"));
                temp.set("title",dynamicObject.getString("announcementcontent.title"));
                temp.set("content",dynamicObject.getString("announcementcontent.content"));
                temp.set("pushmessagecenter",dynamicObject.get("announcementcontent.pushmessagecenter"));
                temp.set("pushtimeassistant",dynamicObject.get("announcementcontent.pushtimeassistant"));
                temp.set("instantpush",dynamicObject.get("announcementcontent.instantpush"));
                temp.set("starttime",dynamicObject.get("announcementcontent.starttime"));
                temp.set("endtime",dynamicObject.get("announcementcontent.endtime"));
                temp.set("remind",dynamicObject.get("announcementcontent.remind"));
                return temp;
            }

        }
        QFilter filter = new QFilter("number", "=", "default");
        filter.and("purpose", "=", PurposeTypeEnum.OPERATION.getValue());
        filter.and("schemetype","=","1");
        return QueryServiceHelper.queryOne("eb_mntscheme", "id,title,content,pushmessagecenter,pushtimeassistant,instantpush,starttime,endtime,remind",
                new QFilter[]{filter});

    }
    private Long getPlanId(){
        Object planid = this.getView().getFormShowParameter().getCustomParam("planid");
        // Converts the raw parameter, which may be absent, through IDUtils.toLong.
        return IDUtils.toLong(planid);
    }
}
