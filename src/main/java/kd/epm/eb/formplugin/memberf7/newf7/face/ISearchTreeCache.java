package kd.epm.eb.formplugin.memberf7.newf7.face;

import kd.bos.form.IPageCache;

/**
 * 树形 F7 的查询缓存：查询到的节点及当前定位，查询文本清空或改变时清除。
 */
public interface ISearchTreeCache {

    /** 查询到的节点 id（序列化的列表）与当前定位到第几个 */
    default void clearSearchTreeCache(IPageCache pageCache) {
        pageCache.remove("CACHE_SEARCH_DATA");
        pageCache.remove("CACHE_LIST_ROW_INDEX");
    }
}
