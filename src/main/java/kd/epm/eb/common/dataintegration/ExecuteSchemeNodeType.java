package kd.epm.eb.common.dataintegration;

/**
 * 执行方案树的节点类型：根节点（体系下自动建立）或用户建立的其他节点
 */
public enum ExecuteSchemeNodeType {
    ROOT("0"), OTHER("1");

    private final String val;

    ExecuteSchemeNodeType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
