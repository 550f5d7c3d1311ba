package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;

/**
 * excel报表编制列表的企业提交：与任务的企业提交相同
 */
public class ExcelCommitCommandBGMReportOrg extends ExcelCommitCommandBGMTaskOrg {

    public ExcelCommitCommandBGMReportOrg(ExcelReportSubMitParams reportSubmitParams) {
        super(reportSubmitParams);
    }
}
