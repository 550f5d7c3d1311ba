package kd.epm.eb.formplugin.memberf7.newf7.face;

import kd.bos.form.IPageCache;

/**
 * 列表 F7 左侧树当前所选节点的缓存（列表按它过滤）。
 */
public interface ITreeCache {

    String CACHE_NODE_ID = "CACHE_TREE_NODE_ID";

    default void cacheNodeId(IPageCache pageCache, String nodeId) {
        pageCache.put(CACHE_NODE_ID, nodeId);
    }
}
