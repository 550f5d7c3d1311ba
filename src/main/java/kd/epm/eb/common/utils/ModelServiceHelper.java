package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 体系（epm_model）的类型与体系管理员（epm_modelperm）。
 */
public class ModelServiceHelper {

    private static final String ETYPE_USER_GROUP = "bos_usergroup";

    private ModelServiceHelper() {
    }

    /** 体系的应用类型（epm_model.reporttype，ApplicationTypeEnum 的 index）；体系不存在时为 null */
    public static String getReportType(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        return model == null ? null : model.getString("reporttype");
    }

    public static boolean isBGMDModel(Long modelId) {
        return ApplicationTypeEnum.BGMD.getIndex().equals(getReportType(modelId));
    }

    /** 传统表报的预算编制体系 */
    public static boolean isOldEbModel(Long modelId) {
        return ApplicationTypeEnum.EB.getIndex().equals(getReportType(modelId));
    }

    public static boolean isEBModel(DynamicObject model) {
        if (model == null) {
            return false;
        }
        String reportType = model.containsProperty("reporttype") ? model.getString("reporttype") : null;
        if (reportType == null) {
            reportType = getReportType(model.getLong("id"));
        }
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /** 当前用户是否体系管理员 */
    public static boolean isModelManager(Long modelId) {
        return modelId != null && MemberPermHelper.isModelManager(modelId);
    }

    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        return MemberPermHelper.ifUserHasRootPermByModel(userId, modelId);
    }

    /** 体系管理员：includeUser 时含直接列出的用户，includeGroup 时含列出的用户组 */
    public static Set<Long> getManagersByModel(Long modelId, boolean includeUser, boolean includeGroup) {
        Set<Long> result = new LinkedHashSet<>(16);
        if (IDUtils.isNull(modelId)) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("epm_modelperm", "modelpermentry.etype,modelpermentry.eusers",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            long owner = row.getLong("modelpermentry.eusers");
            if (owner == 0L) {
                continue;
            }
            boolean group = ETYPE_USER_GROUP.equals(row.getString("modelpermentry.etype"));
            if ((group && includeGroup) || (!group && includeUser)) {
                result.add(owner);
            }
        }
        return result;
    }
}
