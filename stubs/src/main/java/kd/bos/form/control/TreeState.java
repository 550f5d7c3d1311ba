// Part of the stand-in for the Cosmic platform's tree control (TreeView.getTreeState()): the focused, selected and
// checked nodes, each given as a map {id, parentid, text, isParent}.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeState {

    private final TreeView tree;
    String focusNodeId;
    final Set<String> checkedNodeIds = new LinkedHashSet<>();
    boolean multi;

    TreeState(TreeView tree) {
        this.tree = tree;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public Map<String, Object> getFocusNode() {
        return focusNodeId == null ? null : toMap(focusNodeId);
    }

    public List<String> getSelectedNodeId() {
        if (multi) {
            return new ArrayList<>(checkedNodeIds);
        }
        List<String> ids = new ArrayList<>();
        if (focusNodeId != null) {
            ids.add(focusNodeId);
        }
        return ids;
    }

    public List<Map<String, Object>> getSelectedNodes() {
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (String id : getSelectedNodeId()) {
            nodes.add(toMap(id));
        }
        return nodes;
    }

    public List<String> getCheckedNodeIds() {
        return new ArrayList<>(checkedNodeIds);
    }

    public List<Map<String, Object>> getCheckedNodes() {
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (String id : checkedNodeIds) {
            nodes.add(toMap(id));
        }
        return nodes;
    }

    private Map<String, Object> toMap(String id) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        TreeNode node = tree.findNode(id);
        if (node != null) {
            map.put("parentid", node.getParentid());
            map.put("text", node.getText());
            map.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
        }
        return map;
    }
}
