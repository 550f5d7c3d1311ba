package kd.epm.eb.formplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 预算列表插件基类：体系、业务模型、操作日志、权限等公共处理。
 */
public abstract class AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin {

    private static final String BIZ_MODEL_FIELD = "businessmodel";

    /** 平台权限项：新增、修改、删除 */
    private static final String PERM_ITEM_NEW = "47156aff000000ac";
    private static final String PERM_ITEM_MODIFY = "4715a0df000000ac";
    private static final String PERM_ITEM_DELETE = "4715e1f1000000ac";

    /** 当前体系：页面缓存、表单参数、体系字段依次取，没有时为 0 */
    public Long getModelId() {
        return AbstractFormPlugin.modelIdOf(getView());
    }

    public IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    public Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public String getBizAppId() {
        return AbstractFormPlugin.appIdOf(getView());
    }

    public String getBizEntityNumber() {
        return getView().getEntityId();
    }

    /** 是否做体系校验（体系处于管理员模式时拦截操作），不涉及体系的页面返回 false */
    public boolean isCheckModel() {
        return true;
    }

    /** 升级拦截：体系处于管理员（运维升级）模式时，非体系管理员弹出运维公告并中断操作 */
    public void upgradeIntercept(IFormView view, String message) {
        if (isCheckModel() && AdminModelUtil.checkAdminModeNeedResult(getModelId(), view)) {
            throw new KDBizException(StringUtils.isNotEmpty(message) ? message
                    : ResManager.loadKDString("体系正在运维升级中，请稍后再试。", "AbstractListPlugin_4", "epm-eb-formplugin"));
        }
    }

    public <T> T getCustomFormParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    public boolean notEmpty(Object obj) {
        return !AbstractFormPlugin.isEmptyObj(obj);
    }

    /** 写操作日志（当前应用、当前列表的实体） */
    public void writeLog(String opName, String opDesc) {
        writeLogWithEntityNumber(getBizEntityNumber(), opName, opDesc);
    }

    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDesc) {
        OperationLogUtil.log(getBizAppId(), entityNumber, opName, opDesc);
    }

    public void writeSuccessLog(String opName, String opDesc) {
        writeLog(opName, AbstractFormPlugin.successDesc(opDesc));
    }

    public void writeFailLog(String opName, String opDesc) {
        writeLog(opName, AbstractFormPlugin.failDesc(opDesc));
    }

    /** 用户对体系在应用下表单的权限项是否有权限：1 有，0 没有 */
    public int checkItemPermission(Long userId, Long modelId, String appId, String entityId, String permItemId) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        String appNumber = app == null ? appId : app.getNumber();
        HasPermDimObjResult result = ServiceFactory.getService(PermissionService.class)
                .getHasPermDimObjs(userId, appNumber == null ? "" : appNumber, entityId, permItemId);
        return result.hasAllDimObjPerm() || result.getHasPermDimObjs().contains(modelId) ? 1 : 0;
    }

    /** 工具栏按钮的功能权限校验：新增、修改、删除类按钮要求对应权限项，体系管理员不受限；没有权限时中断操作 */
    public void checkPermission(IFormView view, String itemKey) {
        String permItemId = permItemOf(itemKey);
        if (permItemId == null) {
            return;
        }
        Long userId = getUserId();
        Long modelId = AbstractFormPlugin.modelIdOf(view);
        if (checkItemPermission(userId, modelId, AbstractFormPlugin.appIdOf(view), view.getEntityId(), permItemId) == 0
                && !MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractListPlugin_3", "epm-eb-formplugin"));
        }
    }

    /** 按钮对应的平台权限项：新增（含复制）、删除、修改（含启用、禁用、移动）；其他按钮（刷新、查看等）不控制 */
    private static String permItemOf(String itemKey) {
        String key = itemKey == null ? "" : itemKey.toLowerCase();
        if (key.endsWith("add") || key.endsWith("new") || key.endsWith("copy")) {
            return PERM_ITEM_NEW;
        }
        if (key.endsWith("delete") || key.endsWith("del")) {
            return PERM_ITEM_DELETE;
        }
        if (key.endsWith("edit") || key.endsWith("modify") || key.endsWith("enable") || key.endsWith("disable") || key.endsWith("move")) {
            return PERM_ITEM_MODIFY;
        }
        return null;
    }

    /** 当前列表焦点行的主键 */
    public Object getFocusRowPkId() {
        BillList billList = getControl("billlistap");
        return billList.getFocusRowPkId();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Set<String> colsToHide = new HashSet<>(16);
        addColumnKeysToHide(colsToHide);
        if (!colsToHide.isEmpty()) {
            args.getListColumns().removeIf(col -> colsToHide.contains(col.getListFieldKey()));
        }
    }

    /** 列表上要隐藏的列（列表字段标识） */
    protected void addColumnKeysToHide(Set<String> colsToHide) {
    }

    /** 业务模型字段 */
    public String getBizCtrlRangeKey() {
        return BIZ_MODEL_FIELD;
    }

    /** 体系切换后：BG（新预算）体系只有一个业务模型，取默认业务模型并隐藏该字段；其他体系显示 */
    public void dealModelChanged4Bg(PropertyChangedArgs e) {
        Long modelId = getModelId();
        String bizKey = getBizCtrlRangeKey();
        boolean bg = NewEbAppUtil.isNewEbModel(modelId);
        if (bg) {
            DynamicObject bizModel = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId, "id", null);
            Object current = getModel().getValue(bizKey);
            Long currentId = current instanceof DynamicObject ? Long.valueOf(((DynamicObject) current).getLong("id")) : IDUtils.toLong(current);
            if (bizModel != null && !IDUtils.equals(currentId, bizModel.getLong("id"))) {
                getModel().setValue(bizKey, bizModel.getLong("id"));
            }
        }
        getView().setVisible(!bg, bizKey);
        afterSetBgDefaultField();
    }

    public void afterSetBgDefaultField() {
    }
}
