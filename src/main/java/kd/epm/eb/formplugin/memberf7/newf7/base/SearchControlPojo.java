/*
 * Holds the keys of one tree search setup: the tree control, its search box, the down and up
 * buttons, and an optional cache key for search results. The four control keys come in through the
 * only constructor. treeCacheKey starts null and is set only through its setter. It implements
 * Serializable, so instances can be serialized.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.io.Serializable;

/**
 * 树形搜索控件Pojo
 */
public class SearchControlPojo implements Serializable {

    /**
     * A fixed serialization version id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    public SearchControlPojo(String treeKey, String searchKey,
                              String downKey, String upKey) {
        // The parameter order is tree, search, down, then up, with down before up, so callers must
        // not swap the two button keys.
        this.treeKey = treeKey;
        this.searchKey = searchKey;
        this.downKey = downKey;
        this.upKey = upKey;
    }

    /**
     * These null initializers are overwritten by the constructor, so only treeCacheKey is still
     * null after construction.
     */
    private String treeKey = null;
    private String searchKey = null;
    private String downKey = null;
    private String upKey = null;
    private String treeCacheKey = null;

    /**
     * 树形控件key
     * @return 树形控件key
     */
    public String getTreeKey() {
        return treeKey;
    }

    /**
     * 树形控件key
     * @param treeKey 树形控件Key
     */
    public void setTreeKey(String treeKey) {
        this.treeKey = treeKey;
    }

    /**
     * 搜索控件key
     * @return 搜索控件Key
     */
    public String getSearchKey() {
        return searchKey;
    }

    /**
     * 搜索控件Key
     * @param searchKey 搜索控件Key
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * 向下按钮Key
     * @return 向下按钮Key
     */
    public String getDownKey() {
        return downKey;
    }

    /**
     * 向下按钮Key
     * @param downKey  向下按钮Key
     */
    public void setDownKey(String downKey) {
        this.downKey = downKey;
    }

    /**
     * 向上按钮Key
     * @return 向上按钮Key
     */
    public String getUpKey() {
        return upKey;
    }

    /**
     * 向上按钮Key
     * @param upKey 向上按钮Key
     */
    public void setUpKey(String upKey) {
        this.upKey = upKey;
    }

    /**
     * 搜索树形缓存Key
     * @return 搜索树形缓存Key
     */
    public String getTreeCacheKey() {
        return treeCacheKey;
    }

    /**
     * 搜索树形缓存Key
     * @param treeCacheKey 搜索树形缓存Key
     */
    public void setTreeCacheKey(String treeCacheKey) {
        this.treeCacheKey = treeCacheKey;
    }

}
