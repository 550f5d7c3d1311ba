package kd.epm.eb.model.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 界面所在应用与体系的工具：应用类型、当前用户可用的体系、体系类型。
 */
public class ModelUtil {

    private ModelUtil() {
    }

    /** 界面所在的应用：界面参数的应用，不是预算应用时取表单所属应用 */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        ApplicationTypeEnum app = appId == null ? null : ApplicationTypeEnum.getEnumByNumber(appId, view);
        if (app == null && view.getFormShowParameter().getFormConfig() != null) {
            appId = view.getFormShowParameter().getFormConfig().getAppId();
            app = appId == null ? null : ApplicationTypeEnum.getEnumByNumber(appId, view);
        }
        return app == null ? ApplicationTypeEnum.BGMD : app;
    }

    public static List<QFilter> getModelFilter(IFormView view) {
        return getModelFilter(view, false);
    }

    /** 当前用户在界面所在应用下可用的体系（epm_model）的过滤条件；onlyManager 时只取其为管理员的体系 */
    public static List<QFilter> getModelFilter(IFormView view, boolean onlyManager) {
        ApplicationTypeEnum app = queryApp(view);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("reporttype", "=", app.getIndex()));
        Set<Long> ids = new LinkedHashSet<>(MemberPermHelper.getLimitedModelListByUser(app));
        if (!onlyManager) {
            ids.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", app));
        }
        filters.add(new QFilter("id", "in", ids));
        return filters;
    }

    public static Set<Long> getModelIds(IFormView view, boolean onlyManager) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("epm_model", "id",
                getModelFilter(view, onlyManager).toArray(new QFilter[0]), "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 新表报的预算编制体系 */
    public static boolean isBGModel(Long modelId) {
        return ApplicationTypeEnum.BG.getIndex().equals(ModelServiceHelper.getReportType(modelId));
    }

    /** 预算编制体系（传统表报或新表报） */
    public static boolean isEbOrBgModel(Long modelId) {
        String reportType = ModelServiceHelper.getReportType(modelId);
        return ApplicationTypeEnum.EB.getIndex().equals(reportType) || ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    /** 是否已启用新表报的预算编制（存在新表报体系） */
    public static boolean isNewEb() {
        return QueryServiceHelper.exists("epm_model", new QFilter[]{new QFilter("reporttype", "=", ApplicationTypeEnum.BG.getIndex())});
    }
}
