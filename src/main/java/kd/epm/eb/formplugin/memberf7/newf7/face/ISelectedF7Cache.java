package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * 列表 F7 已选数据的缓存（选中的行在翻页、切换树节点后保留）。
 */
public interface ISelectedF7Cache {

    String CACHE_SELECTED_IDS = "CACHE_SELECTED_IDS";

    /** 已选成员的 id，按选择的先后 */
    default Set<Long> getSelectedIds(IPageCache pageCache) {
        String ids = pageCache.get(CACHE_SELECTED_IDS);
        return ids == null ? new LinkedHashSet<>() : SerializationUtils.deSerializeFromBase64(ids);
    }

    default void cacheSelectedIds(IPageCache pageCache, Set<Long> ids) {
        pageCache.put(CACHE_SELECTED_IDS, SerializationUtils.serializeToBase64(new LinkedHashSet<>(ids)));
    }
}
