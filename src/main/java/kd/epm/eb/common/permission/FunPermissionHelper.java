package kd.epm.eb.common.permission;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 体系上的功能权限：平台按用户、应用、表单、权限项给出有权限的维度对象（体系），未受限时为该应用的全部体系。
 * 用户在体系上的授权记录为平台的 perm_userdimobj（user、app、entitynum、permitem、dimobj）。
 */
public class FunPermissionHelper {

    private static final Log log = LogFactory.getLog(FunPermissionHelper.class);

    private static final String MODEL = "epm_model";
    private static final String USER_DIM_OBJ = "perm_userdimobj";
    /** 平台权限项：查询 */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /** 当前用户在应用下对表单有查询权限的体系 */
    public static Set<Long> getEffectiveByPermModel(String entityId, ApplicationTypeEnum application) {
        return getRoleModel(UserUtils.getUserId(), MODEL, application, entityId, PERM_ITEM_VIEW);
    }

    /** 用户在应用下经角色授权的体系；没有任何授权记录时不受限 */
    public static Set<Long> getRoleModel(long userId, String dimEntity, ApplicationTypeEnum application) {
        Set<Long> appModels = getAppModelIds(dimEntity, application);
        QFilter filter = new QFilter("user", "=", userId);
        if (application != null) {
            filter.and(new QFilter("app", "=", application.getAppnum()));
        }
        List<DynamicObject> rows = QueryServiceHelper.query(USER_DIM_OBJ, "dimobj", filter.toArray());
        if (rows.isEmpty()) {
            return appModels;
        }
        Set<Long> result = new LinkedHashSet<>(16);
        for (DynamicObject row : rows) {
            long id = row.getLong("dimobj");
            if (appModels.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** 用户在应用下对表单的权限项有权限的体系 */
    public static Set<Long> getRoleModel(long userId, String dimEntity, ApplicationTypeEnum application, String formId, String permItem) {
        Set<Long> appModels = getAppModelIds(dimEntity, application);
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        HasPermDimObjResult result = service.getHasPermDimObjs(userId, application == null ? "" : application.getAppnum(), formId, permItem);
        if (!result.hasAllDimObjPerm()) {
            appModels.retainAll(result.getHasPermDimObjs());
        }
        return appModels;
    }

    /** 满足条件（如 user.id）的授权记录所授权的体系 */
    public static Set<Long> getAllHasPermModel(QFilter[] filters) {
        Set<Long> models = getAppModelIds(MODEL, null);
        Set<Long> result = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(USER_DIM_OBJ, "dimobj", filters)) {
            long id = row.getLong("dimobj");
            if (models.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** 删除用户在体系上的授权记录 */
    public static void delPermByUser(Long modelId, List<Long> userIds) {
        if (modelId == null || userIds == null || userIds.isEmpty()) {
            return;
        }
        int count = DeleteServiceHelper.delete(USER_DIM_OBJ,
                new QFilter[]{new QFilter("user", "in", userIds), new QFilter("dimobj", "=", modelId)});
        log.info("delPermByUser model " + modelId + ", users " + userIds + ": " + count);
    }

    private static Set<Long> getAppModelIds(String dimEntity, ApplicationTypeEnum application) {
        QFilter[] filters = application == null ? new QFilter[0]
                : new QFilter[]{new QFilter("reporttype", "=", application.getIndex())};
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(dimEntity == null ? MODEL : dimEntity, "id", filters)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
