package kd.epm.eb.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 业务模型（eb_businessmodel）及其各维度使用的视图（分录 viewentry：dimension、view）。
 */
public class BusinessModelServiceHelper {

    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    private BusinessModelServiceHelper() {
    }

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    public DynamicObject getBusinessModel(Long bizModelId) {
        if (IDUtils.isNull(bizModelId)) {
            return null;
        }
        return QueryServiceHelper.queryOne("eb_businessmodel", "id,number,name,model",
                new QFilter[]{new QFilter("id", "=", bizModelId)});
    }

    /** 业务模型下维度使用的视图，没有设置时为 0 */
    public Long getViewId(Long bizModelId, String dimNumber, Long modelId) {
        if (IDUtils.isNull(bizModelId) || dimNumber == null) {
            return 0L;
        }
        Long modelOfBiz = IDUtils.isNull(modelId) ? getModelId(bizModelId) : modelId;
        if (IDUtils.isNull(modelOfBiz)) {
            return 0L;
        }
        Long viewId = ModelCacheContext.getOrCreate(modelOfBiz).getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        return viewId == null ? 0L : viewId;
    }

    public static Map<String, Long> getViewIds(Long bizModelId) {
        return getViewIds(bizModelId, false);
    }

    /** 维度编码 -> 视图 id；includeBase 时未设置视图的维度取其基准视图 */
    public static Map<String, Long> getViewIds(Long bizModelId, boolean includeBase) {
        Long modelId = getModelId(bizModelId);
        if (IDUtils.isNull(modelId)) {
            return new LinkedHashMap<>(0);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        return includeBase ? modelCache.getViewsByBusModelIncludeBase(bizModelId) : modelCache.getViewsByBusModel(bizModelId);
    }

    private static Long getModelId(Long bizModelId) {
        if (IDUtils.isNull(bizModelId)) {
            return 0L;
        }
        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "model",
                new QFilter[]{new QFilter("id", "=", bizModelId)});
        return bizModel == null ? 0L : bizModel.getLong("model");
    }
}
