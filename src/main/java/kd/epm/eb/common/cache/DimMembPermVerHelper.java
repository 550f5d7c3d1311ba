package kd.epm.eb.common.cache;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 维度成员权限的版本（eb_dimmembpermver：model、dimension、ver）：维度的权限设置或记录变化时升版，
 * 缓存的成员权限以版本判断是否过期；体系的版本记录在 dimension 为 0 的行。
 */
public class DimMembPermVerHelper {

    /** 升级各维度的版本；withModel 时体系的版本一并升级 */
    public static void updateVer4BatDimension(Collection<Long> dimIds, Long modelId, boolean withModel) {
        for (Long dimId : dimIds) {
            updateVer(modelId, dimId);
        }
        if (withModel) {
            updateVer(modelId, 0L);
        }
    }

    private static void updateVer(Long modelId, Long dimId) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimId));
        DynamicObject row = BusinessDataServiceHelper.loadSingle("eb_dimmembpermver", "id,model,dimension,ver", filter.toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("eb_dimmembpermver");
            row.set("model", modelId);
            row.set("dimension", dimId);
        }
        row.set("ver", row.getLong("ver") + 1);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
