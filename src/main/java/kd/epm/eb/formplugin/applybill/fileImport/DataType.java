package kd.epm.eb.formplugin.applybill.fileImport;

/**
 * 分项统计导出行的维度组合类型：明细、统计维度汇总的明细、非明细、自定义维度的顶层
 */
public enum DataType {
    DETAIL, COLLECT_DETAIL, NOT_DETAIL, ROOT
}
