package kd.epm.eb.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 单元格能否手工录入的公共检查（维度编码 -> 成员编码）
 */
public class CommonCheckUtil {

    /**
     * 数据锁定：启用的 eb_datalock 记录（model、bizmodel、dimmembers 为 "维度:成员,..."）的每个成员都在当前组合中
     */
    public static boolean checkDataLock(Long modelId, Long bizModelId, Map<String, String> dimensions) {
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("bizmodel", "=", bizModelId),
                new QFilter("enable", "=", "1")};
        for (DynamicObject lock : QueryServiceHelper.query("eb_datalock", "dimmembers", filters)) {
            boolean all = true;
            for (String pair : lock.getString("dimmembers").split(",")) {
                String[] dm = pair.split(":");
                all &= dm.length == 2 && dm[1].equals(dimensions.get(dm[0]));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /**
     * 滚动预算：数据类型成员设了滚动期间（rollperiod）时，之前期间的数据不可录入
     */
    public static boolean checkRollBudget(Long modelId, Map<String, String> dimensions) {
        String dataType = dimensions.get(SysDimensionEnum.DataType.getNumber());
        String period = dimensions.get(SysDimensionEnum.Period.getNumber());
        if (dataType == null || period == null) {
            return false;
        }
        DynamicObject member = QueryServiceHelper.queryOne(SysDimensionEnum.DataType.getMemberTreemodel(), "rollperiod",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dataType)});
        String rollPeriod = member == null ? null : member.getString("rollperiod");
        return StringUtils.isNotEmpty(rollPeriod) && period.compareTo(rollPeriod) < 0;
    }

    /**
     * 变动类型为占用、执行时不可录入
     */
    public static boolean checkChangeType(Map<String, String> dimensions) {
        String changeType = dimensions.get(SysDimensionEnum.ChangeType.getNumber());
        return "Occupation".equals(changeType) || "Execute".equals(changeType);
    }

    /**
     * 审计线索成员的用途（epm_audittrialmembertree.use）是否为指定用途
     */
    public static boolean checkAuditTrailUse(IModelCacheHelper modelCacheHelper, Map<String, String> dimensions, AuditTrailUseEnum use) {
        String auditTrail = dimensions.get(SysDimensionEnum.AuditTrail.getNumber());
        if (auditTrail == null) {
            return false;
        }
        DynamicObject member = QueryServiceHelper.queryOne(SysDimensionEnum.AuditTrail.getMemberTreemodel(), "use",
                new QFilter[]{new QFilter("model", "=", modelCacheHelper.getModelobj().getId()), new QFilter("number", "=", auditTrail)});
        return member != null && use.getCode().equals(member.getString("use"));
    }
}
