package kd.epm.eb.model.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 界面上的体系选择：界面打开时按用户上次在本应用中的选择定位体系，切换体系、业务模型时记下用户的选择。
 */
public class UserSelectUtil {

    /**
     * 界面新建数据后应定位的体系：用户上次在本应用选择且仍可用的体系，否则为第一个可用的体系；没有可用体系时为 0。
     * onlyManager 时只取用户为管理员的体系。
     */
    public static Long getModelIdAfterCreateNewData(IFormView view, String key, boolean onlyManager) {
        Set<Long> usable = ModelUtil.getModelIds(view, onlyManager);
        Long current = getF7SelectId(view, key);
        if (IDUtils.isNotNull(current) && usable.contains(current)) {
            return current;
        }
        UserSelectModel select = getUserSelect(view);
        if (select != null && IDUtils.isNotNull(select.getModel()) && usable.contains(select.getModel())) {
            return select.getModel();
        }
        return usable.isEmpty() ? 0L : usable.iterator().next();
    }

    /** 用户在本应用中的上次选择（没有时为空的选择） */
    public static UserSelectModel getUserSelectAfterCreateNewData(IFormView view, String key, boolean onlyManager) {
        UserSelectModel select = getUserSelect(view);
        return select == null ? new UserSelectModel() : select;
    }

    /** 记下用户在本应用中选择的体系 */
    public static void saveUserSelectWhenModelChange(IFormView view, Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        UserSelectServiceHelperNew.saveUserSelect(UserUtils.getUserId(), ModelUtil.queryApp(view).getIndex(), modelId, null,
                view.getEntityId());
    }

    /** 记下用户在本应用中选择的体系与业务模型 */
    public static void saveUserSelectWhenBizModelChange(IFormView view, Long modelId, Long bizModelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        UserSelectServiceHelperNew.saveUserSelect(UserUtils.getUserId(), ModelUtil.queryApp(view).getIndex(), modelId,
                bizModelId == null ? 0L : bizModelId, view.getEntityId());
    }

    /** 界面上基础资料字段的值的 id；没有值时为 0 */
    public static Long getF7SelectId(IFormView view, String key) {
        IDataModel model = view == null ? null : view.getModel();
        Object value = model == null || key == null ? null : model.getValue(key);
        if (value instanceof DynamicObject) {
            return IDUtils.toLong(((DynamicObject) value).getPkValue());
        }
        return IDUtils.toLong(value);
    }

    private static UserSelectModel getUserSelect(IFormView view) {
        ApplicationTypeEnum app = ModelUtil.queryApp(view);
        return UserSelectServiceHelperNew.getUserSelect(UserUtils.getUserId(), null, app, view);
    }
}
