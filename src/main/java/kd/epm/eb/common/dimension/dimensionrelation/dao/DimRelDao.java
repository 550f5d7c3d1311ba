package kd.epm.eb.common.dimension.dimensionrelation.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 维度关系方案（epm_dimensionrelation）的读写：成员关系改变后方案换一个新版本号，用到它的缓存据此重建。
 */
public class DimRelDao {

    private static final DimRelDao INSTANCE = new DimRelDao();

    private DimRelDao() {
    }

    public static DimRelDao getInstance() {
        return INSTANCE;
    }

    public void updateVersion(Long relationId) {
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(relationId, "epm_dimensionrelation");
        if (relation != null) {
            relation.set("version", DBServiceHelper.genGlobalLongId());
            SaveServiceHelper.update(new DynamicObject[]{relation});
        }
    }
}
