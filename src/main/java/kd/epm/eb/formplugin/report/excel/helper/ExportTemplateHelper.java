package kd.epm.eb.formplugin.report.excel.helper;

/**
 * 报表模板引出
 */
public class ExportTemplateHelper {

    /** 引出文件中存放下拉列表数据源的隐藏工作表 */
    public static final String hiddenDataValidDataSourceSheetName = "hiddenDataValidDataSource";
}
