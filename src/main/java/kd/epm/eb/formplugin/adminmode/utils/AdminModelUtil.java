/*
 * Gatekeeps user actions on a model that is in, or about to enter, admin mode for a maintenance
 * plan. The click hooks call checkAdminModeNeedResult, which loads the model and its executing
 * operation plan, shows an announcement through showConfirm and returns true so the hook cancels
 * the event. A per-user cache entry keyed by getCacheKey records that the pre-start warning was
 * already shown to that user. The entry is created with a lifetime that ends at the plan start
 * time, and it is removed while the model is in admin mode. Model managers are exempt from these
 * warnings.
 */
package kd.epm.eb.formplugin.adminmode.utils;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.jetbrains.annotations.NotNull;

public class AdminModelUtil {

    /**
     * 获取缓存中的key
     * @param model 操作的模型
     * @param modelExecutePlan 停机的方案信息
     */
    public static String getCacheKey (@NotNull Long model, @NotNull Long modelExecutePlan) {
        // The user id makes the key per user: model 100, plan 200 and user 5 give
        // ADMIN_WAIT_100_200_5, so one user seeing the warning does not silence it for others.
        return "ADMIN_WAIT_" + model + "_" + modelExecutePlan + "_" + UserUtils.getUserId();
    }

    /**
     * 管理员模式校验
     * @param modelId 操作的模型
     * @param formView 操作的页面，主要用来最终打印告警
     */
    public static void checkAdminMode (Long modelId, IFormView formView) {
        // Runs the same check but discards the result, so a warning dialog may appear while the
        // caller's action goes on uncancelled.
        checkAdminModeNeedResult(modelId, formView);
    }
    
    /**
     * Returns true only when a warning dialog was shown. A null model id, a model manager, a
     * missing model, or no matching plan, log or pending warning all give false.
     */
    public static boolean checkAdminModeNeedResult (Long modelId, IFormView formView) {
        //管理员当前自由操作
        if (!IDUtils.isNull(modelId) && !ModelServiceHelper.isModelManager(modelId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
            if (dynamicObject != null) {
                String currentMode = dynamicObject.getString("currentmode");
                if (StringUtils.isNotEmpty(currentMode)
                        && CurrentModeEnum.ADMIN.getIndex().equals(currentMode)) {
                    // In admin mode an executing plan takes priority. Its cache key is dropped so
                    // that, if the model leaves admin mode while this plan still executes, the
                    // pre-start warning is shown again.
                    DynamicObject planDyn = queryModelExecutePlanByStatus(modelId, PlanStatusEnum.EXECUTING);
                    if (planDyn != null) {
                        Cache.get().remove(getCacheKey(modelId, planDyn.getLong("id")));
                        showConfirm(formView, planDyn.getString("announcementcontent.content"), null, null);
                        return true;
                    }
                    // Without an executing plan, the announcement of the newest execute log whose
                    // action type is not "2" is shown, fetching one row by executetime descending.
                    // If there is no such log the method returns false and the action proceeds.
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and(new QFilter("actiontype", "!=", "2"));
                    DynamicObjectCollection logDyns = QueryServiceHelper.query("eb_mnt_executelog",
                    "announcementcontent,announcementcontent.content", new QFilter[] {qFilter}, "executetime desc", 1);
                    if (CollectionUtils.isNotEmpty(logDyns)) {
                        showConfirm(formView, logDyns.get(0).getString("announcementcontent.content"), null, null);
                        return true;
                    }
                } else {
                    // 执行中的部署计划
                    DynamicObject planDyn = queryModelExecutePlanByStatus(modelId, PlanStatusEnum.EXECUTING);
                    if (planDyn != null) {
                        String vKey = getCacheKey(modelId, planDyn.getLong("id"));
                        String cacheInfo = Cache.get().get(vKey);
                        if (StringUtils.isEmpty(cacheInfo) 
                                && planDyn.getDate("announcementcontent.starttime") != null) {
                            // The cache lifetime is the time left until the announced start: a
                            // start of 10:30 and now 10:00 give 1,800,000 ms. Because true is
                            // returned, the first click after a plan starts executing is
                            // cancelled, and later clicks pass while the entry lives.
                            int time = (int) (planDyn.getDate("announcementcontent.starttime").getTime() - TimeServiceHelper.now().getTime());
                            Cache.get().set(vKey, planDyn.getString("id"), time, TimeUnit.MILLISECONDS);
                            showConfirm(formView, planDyn.getString("announcementcontent.content"), null, null);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * 告警的打印
     * @param view 弹框的触发页面
     * @param content 弹框的内容
     * @param closeCallBackId 回调id
     * @param formPlugin 回调插件
     */
    public static void showConfirm (IFormView view, String content, 
            String closeCallBackId, IFormPlugin formPlugin) {
        // Opens eb_mnt_showconfirm modally with title and content as custom parameters. A close
        // callback is registered only when both the callback id and the plugin are given, so the
        // calls in this class that pass null, null get none.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("title", PurposeTypeEnum.OPERATION.getDesc().loadKDString());
        formShowParameter.setCustomParam("content", content);
        formShowParameter.setFormId("eb_mnt_showconfirm");
        if (closeCallBackId != null && formPlugin != null) {
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackId));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }
    
    /**
     * 查询模型下指定状态的运维部署方案
     */
    private static DynamicObject queryModelExecutePlanByStatus (@NotNull Long model, PlanStatusEnum planStatusEnum) {
        // Matches plans of the model with the given status and the operation purpose. It loads
        // only the id and the announcement title, content and start time, which are the fields the
        // callers read; callers treat null as no plan.
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and("status", "=", planStatusEnum.getIndex());
        qFilter.and("purpose", "=", PurposeTypeEnum.OPERATION.getValue());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mnt_executeplan", 
                "id,announcementcontent.title,announcementcontent.content,announcementcontent.starttime",
                new QFilter[] {qFilter});
        return dynamicObject;
    }
    
    /**
     * Unlike checkAdminModeNeedResult, reads only currentmode from the cached model and does not
     * exempt model managers. A null id or a missing model counts as not in admin mode.
     */
    public static boolean isAdminMode(Long modelId) {
        if (IDUtils.isNotNull(modelId)) {
            DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "currentmode");
            if (modelObj != null) {
                return CurrentModeEnum.ADMIN.getIndex().equals(modelObj.getString("currentmode"));
            }
        }
        return false;
    }

    /**
     * 管理员模式校验
     * @param evt 操作的触发事件
     * @param modelId 操作的模型
     * @param formView 操作的页面，主要用来最终打印告警
     */
    public static void checkAdminModeBeforeItemClick (BeforeItemClickEvent evt, Long modelId, IFormView formView) {
        checkAdminModeBeforeItemClick(evt, modelId, formView, null);
    }
    
    /**
     * 管理员模式校验
     * @param evt 操作的触发事件
     * @param modelId 操作的模型
     * @param formView 操作的页面，主要用来最终打印告警
     * @param ignoreKeys 忽略的 key集合
     */
    public static void checkAdminModeBeforeItemClick (BeforeItemClickEvent evt, Long modelId, IFormView formView, Set<String> ignoreKeys) {
        // All three arguments must be present or nothing is checked. An item whose key is in
        // ignoreKeys skips the check: no dialog is shown and the event is not cancelled.
        if (IDUtils.isNotNull(modelId) && formView != null && evt != null) {
            if (ignoreKeys != null && ignoreKeys.contains(evt.getItemKey())) {
                return;
            }
            if (checkAdminModeNeedResult(modelId, formView)) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 管理员模式校验
     * @param evt 操作的触发事件
     * @param modelId 操作的模型
     * @param formView 操作的页面，主要用来最终打印告警
     */
    public static void checkAdminModeBeforeClick (BeforeClickEvent evt, Long modelId, IFormView formView) {
        checkAdminModeBeforeClick(evt, modelId, formView, null);
    }

    /**
     * 管理员模式校验
     * @param evt 操作的触发事件
     * @param modelId 操作的模型
     * @param formView 操作的页面，主要用来最终打印告警
     * @param ignoreKeys 忽略的 key集合
     */
    public static void checkAdminModeBeforeClick (BeforeClickEvent evt, Long modelId, 
            IFormView formView, Set<String> ignoreKeys) {
        if (IDUtils.isNotNull(modelId) && formView != null && evt != null) {
            // The ignore test uses the key of the control that raised the event, so the event
            // source must be a Control.
            if (ignoreKeys != null && ignoreKeys.contains(((Control)evt.getSource()).getKey())) {
                return;
            }
            if (checkAdminModeNeedResult(modelId, formView)) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 校验公告的主题和内容的长度
     * @param formView 告警的页面
     * @param model 当前数据
     * @return true 通过； false 未通过
     */
    public static boolean checkTitleAndContentLength(@NotNull IFormView formView, @NotNull IDataModel model) {
        // Stops at the first failure, so at most one error notification is shown. Only the title's
        // value for the current locale is measured: 51 characters fail and 50 pass.
        Object title = model.getValue("title");
        if (title != null) {
            OrmLocaleValue titleLocal = (OrmLocaleValue) title;
            if (titleLocal.getLocaleValue().length() > 50) {
                formView.showErrorNotification(ResManager.loadKDString("公告主题长度不能超过50", "AnnouncementPlugin_4",
                        "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        
        Object content = model.getValue("content");
        if (content != null) {
            // Content is a plain string limited to 255 characters; a null title or content passes.
            String contentLocal = (String) content;
            if (contentLocal.length() > 255) {
                formView.showErrorNotification(ResManager.loadKDString("公告内容长度不能超过255", "AnnouncementPlugin_5",
                        "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
}
