package kd.epm.eb.business.dataintegration.entity;

import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;

/**
 * 方案的一个集成范围（分录 interangeentry）：维度、取值方式（按方案给定的成员范围，或执行时按条件选择）
 */
public class DataIntegrationRange extends DataIntegrationQuery {

    private static final long serialVersionUID = 1L;

    private DataIntegrationGetValType getValType;

    public DataIntegrationGetValType getGetValType() { return getValType; }
    public void setGetValType(DataIntegrationGetValType getValType) { this.getValType = getValType; }
}
