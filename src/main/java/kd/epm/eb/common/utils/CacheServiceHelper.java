package kd.epm.eb.common.utils;

import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.utils.cache.Cache;

/** Values the product shares between requests (such as GPT results handed to the page that shows them). */
public class CacheServiceHelper {

    /** Keys of the cached control (scenario) versions start with this. */
    public static final String SCEN_VER_PREFIX = "eb_scenver_";

    private static final long TIMEOUT_HOURS = 2L;

    public static void put(String key, String value) {
        Cache.get().set(key, value, TIMEOUT_HOURS, TimeUnit.HOURS);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> clazz) {
        String value = Cache.get().get(key);
        if (value == null || clazz == String.class) {
            return (T) value;
        }
        return JSON.parseObject(value, clazz);
    }

    /** Drops the cached control versions, after they changed. */
    public static void clearCacheByScenVer() {
        Cache.get().removeByPrefix(SCEN_VER_PREFIX);
    }
}
