package kd.epm.eb.common.applytemplatecolumn;

/**
 * 申请模板列的类型
 */
public enum ColumnEnum {
    Text
}
