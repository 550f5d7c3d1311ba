package kd.epm.eb.common.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 以根节点表示的一棵树：生成树控件节点、按 id 查找节点与下级，可存入页面缓存。
 */
public class TreeModel<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String CACHE_KEY = "TreeModel_cache";

    private final ITreeNode<T> root;

    public TreeModel(ITreeNode<T> root) {
        this.root = root;
    }

    public ITreeNode<T> getRoot() {
        return root;
    }

    /** 生成树控件的节点（根节点展开）并放入树控件，返回根节点 */
    public TreeNode buildEntryTree(TreeView treeView) {
        if (root == null) {
            return null;
        }
        TreeNode rootNode = toNode(root, null);
        rootNode.setIsOpened(true);
        if (treeView != null) {
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
        }
        return rootNode;
    }

    private TreeNode toNode(ITreeNode<T> node, String parentId) {
        String id = String.valueOf(node.getId());
        TreeNode treeNode = new TreeNode(parentId, id, node.getName());
        List<ITreeNode<T>> children = node.getChildren();
        if (children != null && !children.isEmpty()) {
            List<TreeNode> childNodes = new ArrayList<>(children.size());
            for (ITreeNode<T> child : children) {
                childNodes.add(toNode(child, id));
            }
            treeNode.setChildren(childNodes);
        } else {
            treeNode.setLeaf(true);
        }
        return treeNode;
    }

    public void cache2page(IPageCache pageCache) {
        pageCache.put(CACHE_KEY, SerializationUtils.serializeToBase64(this));
    }

    public static <T> TreeModel<T> toTreeModel(IPageCache pageCache) {
        String value = pageCache.get(CACHE_KEY);
        if (value == null || value.isEmpty()) {
            return null;
        }
        return SerializationUtils.deSerializeFromBase64(value);
    }

    @SuppressWarnings("unchecked")
    public <R> ITreeNode<R> searchByNodeId(long nodeId) {
        return (ITreeNode<R>) search(root, nodeId);
    }

    private ITreeNode<T> search(ITreeNode<T> node, long nodeId) {
        if (node == null) {
            return null;
        }
        if (node.getId() != null && node.getId() == nodeId) {
            return node;
        }
        if (node.getChildren() != null) {
            for (ITreeNode<T> child : node.getChildren()) {
                ITreeNode<T> found = search(child, nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** 节点的全部下级 id；includeSelf 时含节点自身（在最前） */
    public List<Long> seekChildrenByGivenNodeIds(long nodeId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>(16);
        ITreeNode<T> node = searchByNodeId(nodeId);
        if (node == null) {
            return ids;
        }
        if (includeSelf) {
            ids.add(node.getId());
        }
        collect(node, ids);
        return ids;
    }

    private void collect(ITreeNode<T> node, List<Long> ids) {
        if (node.getChildren() == null) {
            return;
        }
        for (ITreeNode<T> child : node.getChildren()) {
            ids.add(child.getId());
            collect(child, ids);
        }
    }
}
