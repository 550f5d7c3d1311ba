package kd.epm.eb.formplugin.memberf7.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * 只有节点 id 与下级的树（页面缓存为 JSON），用于在不重读成员的情况下查找、展开树控件上的节点。
 */
public class SimpleTreeNode {

    private String id;
    private List<SimpleTreeNode> child;

    public SimpleTreeNode() {
    }

    public SimpleTreeNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<SimpleTreeNode> getChild() {
        return child;
    }

    public void setChild(List<SimpleTreeNode> child) {
        this.child = child;
    }

    public void addChild(SimpleTreeNode node) {
        if (child == null) {
            child = new ArrayList<>();
        }
        child.add(node);
    }

    /** 依次访问本节点及全部后代（先序） */
    public void iterate(Consumer<SimpleTreeNode> action) {
        iterate(node -> {
            action.accept(node);
            return false;
        });
    }

    /** 依次访问本节点及全部后代（先序），action 返回 true 时停止；返回是否已停止 */
    public boolean iterate(Predicate<SimpleTreeNode> action) {
        if (action.test(this)) {
            return true;
        }
        if (child != null) {
            for (SimpleTreeNode node : child) {
                if (node.iterate(action)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 节点的上级 id，从根到直接上级；includeSelf 时最后是节点本身；找不到节点时为空 */
    public List<String> getAllAncestry(String nodeId, boolean includeSelf) {
        List<String> path = new ArrayList<>();
        if (findPath(nodeId, path) && !includeSelf) {
            path.remove(path.size() - 1);
        }
        return path;
    }

    private boolean findPath(String nodeId, List<String> path) {
        path.add(id);
        if (id != null && id.equals(nodeId)) {
            return true;
        }
        if (child != null) {
            for (SimpleTreeNode node : child) {
                if (node.findPath(nodeId, path)) {
                    return true;
                }
            }
        }
        path.remove(path.size() - 1);
        return false;
    }
}
