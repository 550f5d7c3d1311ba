package kd.epm.eb.common.cache.propertycache;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * 当前线程的成员属性缓存：按体系 id 首次使用时建立，rebulid 重建，remove 清除。
 */
public class MemberPropCacheService {

    private static final ThreadLocal<Map<Long, MemberPropCache>> CONTEXT = new ThreadLocal<>();

    private MemberPropCacheService() {
    }

    public static MemberPropCache getOrCreate(Long modelId) {
        Long key = modelId == null ? 0L : modelId;
        Map<Long, MemberPropCache> map = CONTEXT.get();
        if (map == null) {
            map = new HashMap<>(4);
            CONTEXT.set(map);
        }
        MemberPropCache cache = map.get(key);
        if (cache == null) {
            cache = new MemberPropCache(key);
            map.put(key, cache);
        }
        return cache;
    }

    /** 丢弃体系的成员属性缓存，下次使用时从库中重新读取 */
    public static void rebulid(Long modelId) {
        Map<Long, MemberPropCache> map = CONTEXT.get();
        if (map != null) {
            map.remove(modelId == null ? 0L : modelId);
        }
    }

    public static void remove() {
        CONTEXT.remove();
    }
}
