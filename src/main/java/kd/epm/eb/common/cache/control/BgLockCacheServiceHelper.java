package kd.epm.eb.common.cache.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * 预算控制的锁缓存：按体系缓存（eb_bglock_体系id），体系的参数保存后重新加载。
 */
public class BgLockCacheServiceHelper {

    /** 参数（含体系 model）保存后清除该体系的锁缓存，下次使用时按新参数加载 */
    public static void reloadCacheByParam(DynamicObject param) {
        DynamicObject model = param.getDynamicObject("model");
        if (model != null) {
            Cache.get().removeByPrefix("eb_bglock_" + model.getLong("id"));
        }
    }
}
