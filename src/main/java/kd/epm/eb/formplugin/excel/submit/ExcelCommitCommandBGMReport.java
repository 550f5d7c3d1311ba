package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;

/**
 * excel报表编制列表的提交命令：与任务提交相同，所选报表来自提交参数
 */
public class ExcelCommitCommandBGMReport extends ExcelCommitCommandBGMTask {

    public ExcelCommitCommandBGMReport(ExcelReportSubMitParams reportSubmitParams) {
        super(reportSubmitParams);
    }
}
