package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 树节点工具：按 id、parentid 的行挂出子树，展开全部节点
 */
public class EpmTreeUtils {

    /** 把行（id、name、parentid）挂到 root 下：headId 的子行为 root 的直接子节点 */
    public static void setEntryNode(TreeNode root, List<Map<String, String>> rows, String headId) {
        Map<String, List<Map<String, String>>> byParent = new HashMap<>(rows.size());
        for (Map<String, String> row : rows) {
            byParent.computeIfAbsent(row.get("parentid"), k -> new ArrayList<>()).add(row);
        }
        addChildren(root, byParent, headId);
    }

    private static void addChildren(TreeNode node, Map<String, List<Map<String, String>>> byParent, String parentId) {
        List<Map<String, String>> rows = byParent.get(parentId);
        if (rows == null) {
            return;
        }
        List<TreeNode> children = new ArrayList<>(rows.size());
        for (Map<String, String> row : rows) {
            TreeNode child = new TreeNode(node.getId(), row.get("id"), row.get("name"));
            addChildren(child, byParent, row.get("id"));
            children.add(child);
        }
        node.setChildren(children);
    }

    /** 展开节点及其全部下级 */
    public static void spreadAllNode(TreeNode node) {
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                spreadAllNode(child);
            }
        }
    }
}
