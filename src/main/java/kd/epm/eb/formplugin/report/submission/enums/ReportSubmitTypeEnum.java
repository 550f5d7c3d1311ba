package kd.epm.eb.formplugin.report.submission.enums;

/**
 * @Description: 报表上报类型
 * 
 */
public enum ReportSubmitTypeEnum {

    // 批量组织提交
    batch_org_commit,

    // 批量报表提交
    batch_report_commit

}
