// Stand-in for the Cosmic platform's kd.bos.entity.tree.TreeNode: a node of a tree control (id, parent id, text,
// children, a data payload); Serializable because plug-ins cache whole trees.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private Object data;
    private boolean isOpened;
    private boolean disabled;
    private boolean checkable = true;
    private boolean leaf;
    private String color;
    private String longNumber;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isLeaf() {
        return leaf || children == null || children.isEmpty();
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /** This node or the first descendant (at any depth) with the id. */
    public TreeNode getTreeNode(String id) {
        return getTreeNode(id, Integer.MAX_VALUE);
    }

    /** This node or the first descendant with the id, searching at most {@code depth} levels below this node. */
    public TreeNode getTreeNode(String id, int depth) {
        if (id != null && id.equals(this.id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds to {@code result} this node and the descendants (to {@code depth} levels) whose text contains {@code text}. */
    public void getTreeNodeListByText(List<TreeNode> result, String text, int depth) {
        if (this.text != null && text != null && this.text.contains(text)) {
            result.add(this);
        }
        if (depth <= 0 || children == null) {
            return;
        }
        for (TreeNode child : children) {
            child.getTreeNodeListByText(result, text, depth - 1);
        }
    }

    /** Calls {@code action} on this node and its descendants, to {@code depth} levels below this node, parents first. */
    public void iterate(int depth, Consumer<TreeNode> action) {
        action.accept(this);
        if (depth <= 0 || children == null) {
            return;
        }
        for (TreeNode child : new ArrayList<>(children)) {
            child.iterate(depth - 1, action);
        }
    }

    @Override
    public String toString() {
        return id + (text == null ? "" : " " + text);
    }
}
