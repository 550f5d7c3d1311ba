package kd.epm.eb.formplugin.excel.report;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;

/**
 * excel中打开的动态表的处理插件
 */
public class ExcelDynamicReportProcess extends ExcelFixReportProcess {

    public ExcelDynamicReportProcess(ExcelOpenReportParams openReportParams, ExcelSpreadContainer spreadContainer) {
        super(openReportParams, spreadContainer, "eb_templatedynamic");
    }
}
