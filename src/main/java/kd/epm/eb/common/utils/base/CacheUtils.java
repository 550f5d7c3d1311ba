package kd.epm.eb.common.utils.base;

import kd.bos.form.IPageCache;

/** A page's context object kept in its page cache as JSON, under the object's class name. */
public class CacheUtils {

    public static <T> T get(IPageCache pageCache, Class<T> clazz) {
        String json = pageCache.get(clazz.getName());
        return json == null || json.isEmpty() ? null : JsonUtils.readValue(json, clazz);
    }

    public static void put(IPageCache pageCache, Object obj) {
        if (obj == null) {
            return;
        }
        pageCache.put(obj.getClass().getName(), JsonUtils.getJsonString(obj));
    }
}
