package kd.epm.eb.model.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * 组织版本化：体系的启用日期（epm_model.begindate，组织名称变更等记录从此日起生效）。
 */
public class EntityVersioningUtil {

    private EntityVersioningUtil() {
    }

    /** 体系的启用日期；未启用版本化时为 null */
    public static Date getModelBeginDate(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "begindate", new QFilter[]{new QFilter("id", "=", modelId)});
        return model == null ? null : model.getDate("begindate");
    }

    /** 体系启用了版本化时，生效日期不得早于其启用日期；通过时为空串 */
    public static String checkModelDate(Long modelId, Date effDate) {
        Date begin = getModelBeginDate(modelId);
        if (begin == null) {
            return "";
        }
        if (effDate == null) {
            return ResManager.loadKDString("请选择生效日期。", "EntityVersioningUtil_0", "epm-eb-formplugin");
        }
        if (effDate.before(begin)) {
            return ResManager.loadKDString("生效日期不能早于体系的启用日期。", "EntityVersioningUtil_1", "epm-eb-formplugin");
        }
        return "";
    }
}
