package kd.epm.eb.common.dataintegration;

/**
 * 维度成员的取值方式：按方案（成员范围）或按执行条件
 */
public enum DataIntegrationGetValType {
    SCHEME("1"), CONDITION("2");

    private final String val;

    DataIntegrationGetValType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
