package kd.epm.eb.formplugin.templateperm.vo;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 树的搜索结果：命中的节点及当前位置，可前后移动
 */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<TreeNode> nodes;
    private int index = -1;

    public SearchResult(List<TreeNode> nodes) {
        this.nodes = nodes;
    }

    /** 移动 step 个位置后的节点；越界时为 null，位置不变 */
    public TreeNode next(int step) {
        int target = index + step;
        if (target < 0 || target >= nodes.size()) {
            return null;
        }
        index = target;
        return nodes.get(index);
    }
}
