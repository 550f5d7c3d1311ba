package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 树搜索：按名称在页面缓存的整棵树（JSON）中查找节点，定位到第一个，再按上一个、下一个在结果间移动。
 */
public class TreeSearchUtil {

    public enum SearchBtnStatus {
        LEFT, RIGHT
    }

    /** 树控件标识、整棵树的缓存键、上一个/下一个 */
    public static class TreeSearchParam {

        private String treeKey = "treeviewap";

        private String treeCacheKey = "treeCacheName";

        private SearchBtnStatus status;

        public TreeSearchParam() {
        }

        public TreeSearchParam(String treeKey) {
            this.treeKey = treeKey;
        }

        public TreeSearchParam(String treeKey, String treeCacheKey) {
            this.treeKey = treeKey;
            this.treeCacheKey = treeCacheKey;
        }

        public TreeSearchParam(String treeKey, SearchBtnStatus status) {
            this.treeKey = treeKey;
            this.status = status;
        }

        public TreeSearchParam(String treeKey, String treeCacheKey, SearchBtnStatus status) {
            this.treeKey = treeKey;
            this.treeCacheKey = treeCacheKey;
            this.status = status;
        }

        public String getTreeKey() {
            return treeKey;
        }

        public String getTreeCacheKey() {
            return treeCacheKey;
        }

        public SearchBtnStatus getStatus() {
            return status;
        }

        String getResultCacheKey() {
            return treeKey + "_searchresult";
        }

        String getIndexCacheKey() {
            return treeKey + "_searchindex";
        }
    }

    private TreeSearchUtil() {
    }

    /** 按名称（不区分大小写）查找节点，定位到第一个；没有时提示 */
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeSearchParam param) {
        clearSearchPageCache(pageCache, param);
        TreeNode root = getRoot(pageCache, param);
        if (root == null || StringUtils.isEmpty(text)) {
            return;
        }
        String searchText = text.toLowerCase();
        List<String> ids = new ArrayList<>(16);
        root.iterate(Integer.MAX_VALUE, node -> {
            if (node.getText() != null && node.getText().toLowerCase().contains(searchText)) {
                ids.add(node.getId());
            }
        });
        if (ids.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有找到匹配的数据。", "TreeSearchUtil_0", "epm-eb-formplugin"));
            return;
        }
        pageCache.put(param.getResultCacheKey(), SerializationUtils.toJsonString(ids));
        pageCache.put(param.getIndexCacheKey(), "0");
        focusNode(view, root, param, ids.get(0));
    }

    /** 在搜索结果中移到上一个（LEFT）或下一个（RIGHT） */
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, TreeSearchParam param) {
        String result = pageCache.get(param.getResultCacheKey());
        TreeNode root = getRoot(pageCache, param);
        if (StringUtils.isEmpty(result) || root == null) {
            view.showTipNotification(ResManager.loadKDString("请先输入名称搜索。", "TreeSearchUtil_1", "epm-eb-formplugin"));
            return;
        }
        List<String> ids = SerializationUtils.fromJsonStringToList(result, String.class);
        int index = Integer.parseInt(pageCache.get(param.getIndexCacheKey()));
        if (param.getStatus() == SearchBtnStatus.LEFT) {
            if (index <= 0) {
                view.showTipNotification(ResManager.loadKDString("当前已经是第一条数据。", "TreeSearchUtil_2", "epm-eb-formplugin"));
                return;
            }
            index--;
        } else {
            if (index >= ids.size() - 1) {
                view.showTipNotification(ResManager.loadKDString("当前已经是最后一条数据。", "TreeSearchUtil_3", "epm-eb-formplugin"));
                return;
            }
            index++;
        }
        pageCache.put(param.getIndexCacheKey(), String.valueOf(index));
        focusNode(view, root, param, ids.get(index));
    }

    /** 清除搜索结果（树重建后调用） */
    public static void clearSearchPageCache(IPageCache pageCache, TreeSearchParam param) {
        pageCache.remove(param.getResultCacheKey());
        pageCache.remove(param.getIndexCacheKey());
    }

    private static TreeNode getRoot(IPageCache pageCache, TreeSearchParam param) {
        String tree = pageCache.get(param.getTreeCacheKey());
        return StringUtils.isEmpty(tree) ? null : SerializationUtils.fromJsonString(tree, TreeNode.class);
    }

    /** 展开节点的各级上级，定位到节点 */
    private static void focusNode(IFormView view, TreeNode root, TreeSearchParam param, String nodeId) {
        TreeNode node = root.getTreeNode(nodeId);
        if (node == null) {
            return;
        }
        TreeView treeView = view.getControl(param.getTreeKey());
        List<String> parents = new ArrayList<>(8);
        TreeNode parent = root.getTreeNode(node.getParentid());
        while (parent != null && !parents.contains(parent.getId())) {
            parents.add(0, parent.getId());
            parent = root.getTreeNode(parent.getParentid());
        }
        for (String parentId : parents) {
            treeView.expand(parentId);
        }
        treeView.focusNode(node);
    }
}
