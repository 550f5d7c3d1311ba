package kd.epm.eb.formplugin.applybill.fileImport;

/**
 * 表格中已有的行与一个维度组合的关系：就是它、是它的上级、无关
 */
public enum RowType {
    SELF, ANCESTOR, NO_RELATE
}
