package kd.epm.eb.common.applytemplatecolumn;

/**
 * 申请模板列的类型
 */
public enum ColumnEnum {
    Text,
    /** 行维度列 */
    RowDimension,
    /** 指标（数据）列 */
    Measure,
    /** 计算列 */
    Cal,
    /** 数值列 */
    NumberC
}
