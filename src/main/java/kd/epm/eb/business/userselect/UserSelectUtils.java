package kd.epm.eb.business.userselect;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 用户选择的体系：先取界面（通常是应用首页）页面缓存中的体系，再取用户在本应用中上次的选择。
 */
public class UserSelectUtils {

    private static final String CACHE_KEY = "userSelectModelId";

    /** 用户选择的体系（须仍存在）；没有时为 0 */
    public static Long getUserSelectModelId(IFormView view) {
        if (view != null) {
            Long cached = IDUtils.toLong(view.getPageCache().get(CACHE_KEY));
            if (IDUtils.isNotNull(cached) && existsModel(cached)) {
                return cached;
            }
        }
        ApplicationTypeEnum app = view == null ? null : ModelUtil.queryApp(view);
        UserSelectModel select = UserSelectServiceHelperNew.getUserSelect(UserUtils.getUserId(), null, app, view);
        if (select != null && IDUtils.isNotNull(select.getModel()) && existsModel(select.getModel())) {
            return select.getModel();
        }
        return 0L;
    }

    /** 记下用户选择的体系：界面页面缓存及用户在本应用中的选择 */
    public static void saveUserSelectModelId(IFormView view, Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        if (view == null) {
            UserSelectServiceHelperNew.saveUserSelect(UserUtils.getUserId(), null, modelId, null, null);
            return;
        }
        view.getPageCache().put(CACHE_KEY, modelId.toString());
        UserSelectUtil.saveUserSelectWhenModelChange(view, modelId);
    }

    private static boolean existsModel(Long modelId) {
        return QueryServiceHelper.exists("epm_model", new QFilter[]{new QFilter("id", "=", modelId)});
    }
}
