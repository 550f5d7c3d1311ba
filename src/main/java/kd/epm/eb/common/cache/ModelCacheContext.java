package kd.epm.eb.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * 当前线程的模型缓存：按体系 id 首次使用时建立，remove() 清除（下次使用时按库中最新数据重建）。
 */
public class ModelCacheContext {

    private static final ThreadLocal<Map<Long, IModelCacheHelper>> CONTEXT = new ThreadLocal<>();

    private ModelCacheContext() {
    }

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return getOrCreate(modelId, false);
    }

    /** reload 为 true 时丢弃已建立的缓存，从库中重新读取 */
    public static IModelCacheHelper getOrCreate(Long modelId, boolean reload) {
        Long key = modelId == null ? 0L : modelId;
        Map<Long, IModelCacheHelper> map = CONTEXT.get();
        if (map == null) {
            map = new HashMap<>(4);
            CONTEXT.set(map);
        }
        IModelCacheHelper helper = reload ? null : map.get(key);
        if (helper == null) {
            helper = new ModelCacheHelper(key);
            map.put(key, helper);
        }
        return helper;
    }

    /** 清除当前线程的全部模型缓存 */
    public static void remove() {
        CONTEXT.remove();
    }

}
