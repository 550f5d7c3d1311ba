package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 多维库与维度的版本：维度成员、业务模型或多维库结构改变后记下新的版本号（共享缓存中的时间戳），
 * 缓存了体系数据的地方据此重建；本线程的体系缓存随即清除。
 */
public class CubeUtils {

    private static final String DIM_VERSION = "eb_dimver_";
    private static final String CUBE_VERSION = "eb_cubever_";
    private static final CubeUtils INSTANCE = new CubeUtils();

    private CubeUtils() {
    }

    public static CubeUtils get() {
        return INSTANCE;
    }

    public static void updateDimensionVersion(Long modelId, Long dimensionId) {
        newVersion(DIM_VERSION + modelId + "_" + dimensionId);
    }

    public static void updateCubeVersion(Long modelId) {
        newVersion(CUBE_VERSION + modelId);
    }

    /** 业务模型的维度或视图改变后：体系多维库的版本更新 */
    public void checkBusModel(Long modelId, Long bizModelId) {
        updateCubeVersion(modelId);
    }

    private static void newVersion(String key) {
        CacheServiceHelper.put(key, String.valueOf(System.currentTimeMillis()));
        ModelCacheContext.remove();
    }
}
