package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.View;

/**
 * 维度视图（eb_dimensionview）。
 */
public class DimensionViewServiceHelper {

    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    private DimensionViewServiceHelper() {
    }

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 体系下维度的基准视图 id，没有时为 0 */
    public Long queryBaseViewIdByNumber(Long modelId, String dimNumber) {
        if (IDUtils.isNull(modelId) || dimNumber == null) {
            return 0L;
        }
        return ModelCacheContext.getOrCreate(modelId).getBaseViewIdOnDim(dimNumber);
    }

    /** 维度是否使用视图 */
    public static boolean hasView(String dimNumber) {
        return dimNumber != null && !View.NoViewDimNums.contains(dimNumber);
    }

    /** 同 hasView；withChangeType 为 false 时变动类型维度不算（其成员按视图划分，不按视图取树） */
    public static boolean hasView(String dimNumber, boolean withChangeType) {
        return hasView(dimNumber) && (withChangeType || !"ChangeType".equals(dimNumber));
    }

    /** 业务模型下维度使用的视图，没有设置时取基准视图 */
    public static Long getViewIdByBusModelId(Long bizModelId, String dimNumber) {
        if (IDUtils.isNull(bizModelId) || dimNumber == null) {
            return 0L;
        }
        Long viewId = BusinessModelServiceHelper.getViewIds(bizModelId, true).get(dimNumber);
        return viewId == null ? 0L : viewId;
    }
}
