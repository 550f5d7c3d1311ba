package kd.epm.eb.common.pojo.serch;

import java.util.ArrayList;
import java.util.List;

/**
 * 树的搜索结果：匹配的节点及当前定位到的一个（页面缓存为 JSON）
 */
public class TreeSearchInfo {

    private List<String> nodeIds = new ArrayList<>();
    private int index;

    public List<String> getNodeIds() {
        return nodeIds;
    }

    public void setNodeIds(List<String> nodeIds) {
        this.nodeIds = nodeIds;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** 当前定位的节点 */
    public String getCurrentId() {
        return index < nodeIds.size() ? nodeIds.get(index) : null;
    }

    /** 定位到上一个（up）或下一个节点；没有时为 null，定位不变 */
    public String getNodeId(boolean up) {
        int next = up ? index - 1 : index + 1;
        if (next < 0 || next >= nodeIds.size()) {
            return null;
        }
        index = next;
        return nodeIds.get(index);
    }
}
