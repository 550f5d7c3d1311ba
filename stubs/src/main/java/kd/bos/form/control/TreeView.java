// Stand-in for the Cosmic platform's kd.bos.form.control.TreeView: a tree. Keeps the nodes sent to it (a node whose
// parent is already in the tree goes under it), the focused and checked nodes, and fires node clicks (fireNodeClick).
// In a multi-select tree the nodes selected are those checked; else the one focused. A node expanded by the user
// (fireNodeExpand) asks the query listeners for its children.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.host.HostLog;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState(this);
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** Host "expand:TREE=ID": the user expands the node; every query listener is asked for its children. */
    public void fireNodeExpand(String nodeId) {
        TreeNode node = findNode(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(evt);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The node with the id anywhere in the tree, or null. */
    public TreeNode findNode(String id) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void addNode(TreeNode node) {
        TreeNode old = findNode(node.getId());
        if (old != null) {
            replace(old, node);
        } else {
            TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else {
                roots.add(node);
            }
        }
        HostLog.print("tree", key + " node " + describe(node));
    }

    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addNode(node);
        }
    }

    public void updateNode(TreeNode node) {
        TreeNode old = findNode(node.getId());
        if (old == null) {
            addNode(node);
            return;
        }
        replace(old, node);
        HostLog.print("tree", key + " node updated " + describe(node));
    }

    public void updateNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            updateNode(node);
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        treeState.focusNodeId = null;
        treeState.checkedNodeIds.clear();
        HostLog.print("tree", key + " cleared");
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
        HostLog.print("tree", key + " focus " + treeState.focusNodeId);
    }

    public void expand(String nodeId) {
        HostLog.print("tree", key + " expanded " + nodeId);
    }

    public void collapse(String nodeId) {
        HostLog.print("tree", key + " collapsed " + nodeId);
    }

    public void setMulti(boolean multi) {
        if (treeState.multi != multi) {
            treeState.multi = multi;
            HostLog.print("tree", key + (multi ? " multi-select" : " single-select"));
        }
    }

    public void checkNode(TreeNode node) {
        treeState.checkedNodeIds.add(node.getId());
        HostLog.print("tree", key + " checked " + node.getId());
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            checkNode(node);
        }
    }

    public void uncheckNode(String nodeId) {
        treeState.checkedNodeIds.remove(nodeId);
        HostLog.print("tree", key + " unchecked " + nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        for (String id : new ArrayList<>(nodeIds)) {
            uncheckNode(id);
        }
    }

    /** Host "node:TREE=ID": the user clicks the node. */
    public void fireNodeClick(String nodeId) {
        TreeNode node = findNode(nodeId);
        treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** The node gets the focus, then every click listener hears it; a listener may cancel (the focus stays). */
    public void treeNodeClick(String parentId, String nodeId) {
        String previous = treeState.focusNodeId;
        treeState.focusNodeId = nodeId;
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(evt);
        }
        if (evt.isCancel()) {
            treeState.focusNodeId = previous;
            HostLog.print("tree", key + " focus stays on " + previous);
        }
    }

    /** A check box of the node was ticked or cleared by the user; every check listener hears it. */
    public void fireNodeCheck(String nodeId, boolean checked) {
        TreeNode node = findNode(nodeId);
        if (checked) {
            treeState.checkedNodeIds.add(nodeId);
        } else {
            treeState.checkedNodeIds.remove(nodeId);
        }
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(evt);
        }
    }

    private void replace(TreeNode old, TreeNode node) {
        int i = roots.indexOf(old);
        if (i >= 0) {
            roots.set(i, node);
            return;
        }
        TreeNode parent = findNode(old.getParentid());
        if (parent != null && parent.getChildren() != null) {
            int j = parent.getChildren().indexOf(old);
            if (j >= 0) {
                parent.getChildren().set(j, node);
            }
        }
    }

    private static String describe(TreeNode node) {
        return node.getId() + " \"" + node.getText() + "\"" + (node.getParentid() == null || node.getParentid().isEmpty()
                ? "" : " under " + node.getParentid()) + (node.getChildren() == null || node.getChildren().isEmpty()
                ? "" : " (" + count(node) + " nodes)");
    }

    private static int count(TreeNode node) {
        int n = 1;
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                n += count(child);
            }
        }
        return n;
    }
}
