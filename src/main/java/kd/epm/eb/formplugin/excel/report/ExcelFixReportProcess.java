package kd.epm.eb.formplugin.excel.report;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitCommon;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * excel中打开的固定表的处理插件：视图为 excel 的视图（提示写入返回容器），页面为报表的 pageCacheId
 */
public class ExcelFixReportProcess extends AbstractReportPlugin {

    public ExcelFixReportProcess(ExcelOpenReportParams openReportParams, ExcelSpreadContainer spreadContainer) {
        this(openReportParams, spreadContainer, "eb_templatefix");
    }

    protected ExcelFixReportProcess(ExcelOpenReportParams openReportParams, ExcelSpreadContainer spreadContainer, String formId) {
        setView(ExcelReportSubMitCommon.iniFormView(openReportParams == null ? null : openReportParams.getPageCacheId(), formId, spreadContainer));
    }
}
