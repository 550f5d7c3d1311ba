package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.control.BgControlCache;

/**
 * 归口管控方案（eb_centralized_entity）的状态
 */
public class CentralizedServiceImpl {

    private static final Log log = LogFactory.getLog(CentralizedServiceImpl.class);

    private static final CentralizedServiceImpl INSTANCE = new CentralizedServiceImpl();

    public static CentralizedServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 启用一个方案：同一业务模型、同一归口维度下只有一个方案启用，其余启用中的方案停用
     */
    public void changeContralStatus(Object pk, Long modelId, boolean status) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pk, "eb_centralized_entity");
        if (!status || scheme == null) {
            return;
        }
        List<DynamicObject> stopped = new ArrayList<>(4);
        Object[] ids = BgControlCache.getCentralized(modelId).toArray();
        for (DynamicObject other : BusinessDataServiceHelper.load(ids, scheme.getDynamicObjectType())) {
            if (!other.getPkValue().equals(scheme.getPkValue())
                    && other.getLong("bussmodel.id") == scheme.getLong("bussmodel.id")
                    && other.getLong("dimension.id") == scheme.getLong("dimension.id")) {
                other.set("status", false);
                stopped.add(other);
            }
        }
        if (!stopped.isEmpty()) {
            SaveServiceHelper.save(stopped.toArray(new DynamicObject[0]));
            log.info("changeContralStatus: " + stopped.size() + " schemes stopped for " + pk);
        }
        BgControlCache.clearCentralized(modelId);
    }
}
