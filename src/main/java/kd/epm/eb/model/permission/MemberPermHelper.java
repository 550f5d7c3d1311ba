package kd.epm.eb.model.permission;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 体系管理员：体系权限 epm_modelperm（model，分录 modelpermentry 的 etype 为 bos_user / bos_usergroup，eusers 为用户或用户组 id）
 * 中列出的用户，及所在用户组被列出的用户。
 */
public class MemberPermHelper {

    private static final Log log = LogFactory.getLog(MemberPermHelper.class);

    private static final String MODEL_PERM = "epm_modelperm";
    private static final String ETYPE_USER = "bos_user";
    private static final String ETYPE_USER_GROUP = "bos_usergroup";

    /** 当前用户是管理员的体系 */
    public static Set<Long> getLimitedModelListByUser() {
        return getManagedModelIds(UserUtils.getUserId(), null);
    }

    /** 当前用户是管理员的某应用（体系的 reporttype）下的体系 */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        Set<Long> modelIds = getManagedModelIds(UserUtils.getUserId(), null);
        if (application == null || modelIds.isEmpty()) {
            return modelIds;
        }
        Set<Long> result = new LinkedHashSet<>(modelIds.size());
        QFilter filter = new QFilter("id", "in", modelIds).and(new QFilter("reporttype", "=", application.getIndex()));
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id", filter.toArray())) {
            result.add(model.getLong("id"));
        }
        return result;
    }

    /** 当前用户是否体系管理员 */
    public static boolean isModelManager(long modelId) {
        return ifUserHasRootPermByModel(UserUtils.getUserId(), modelId);
    }

    /** 用户是否体系管理员 */
    public static boolean ifUserHasRootPermByModel(Long userId, Long modelId) {
        if (IDUtils.isNull(userId) || IDUtils.isNull(modelId)) {
            return false;
        }
        return getManagedModelIds(userId, modelId).contains(modelId);
    }

    private static Set<Long> getManagedModelIds(long userId, Long modelId) {
        Set<Long> groupIds = UserUtils.getAllRefUserGroupIds(userId);
        Set<Long> owners = new HashSet<>(groupIds);
        owners.add(userId);
        QFilter filter = new QFilter("modelpermentry.eusers", "in", owners);
        if (modelId != null) {
            filter.and(new QFilter("model", "=", modelId));
        }
        Set<Long> result = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(MODEL_PERM, "model,modelpermentry.etype,modelpermentry.eusers", filter.toArray())) {
            String type = row.getString("modelpermentry.etype");
            long owner = row.getLong("modelpermentry.eusers");
            boolean match = ETYPE_USER_GROUP.equals(type) ? groupIds.contains(owner)
                    : (type == null || type.isEmpty() || ETYPE_USER.equals(type)) && owner == userId;
            if (match) {
                result.add(row.getLong("model"));
            }
        }
        log.debug("managed models of user " + userId + ": " + result);
        return result;
    }
}
