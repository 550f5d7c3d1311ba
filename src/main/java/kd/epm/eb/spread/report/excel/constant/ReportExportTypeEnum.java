package kd.epm.eb.spread.report.excel.constant;

/**
 * 报表引出的内容
 */
public enum ReportExportTypeEnum {
    /** 引出报表数据（单元格取多维库的值） */
    EXPORT_DATA
}
