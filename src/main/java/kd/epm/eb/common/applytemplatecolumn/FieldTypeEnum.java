package kd.epm.eb.common.applytemplatecolumn;

/**
 * 申请模板列在页面上的字段类型
 */
public enum FieldTypeEnum {
    TextField
}
