package kd.epm.eb.business.bizrule.entity;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 规则依赖图的节点：一条业务规则（相等性只看规则 id）及其后继规则（依赖它的计算结果的规则）
 */
public class GraphNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long nodeId;
    private final String number;
    private final Set<Long> adjNodeIds = new LinkedHashSet<>(8);

    public GraphNode(Long nodeId, String number) {
        this.nodeId = nodeId;
        this.number = number;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNumber() {
        return number;
    }

    /** 后继规则 id */
    public Set<Long> getAdjNodeIds() {
        return adjNodeIds;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof GraphNode && Objects.equals(nodeId, ((GraphNode) o).nodeId));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        return number == null || number.isEmpty() ? String.valueOf(nodeId) : number;
    }
}
