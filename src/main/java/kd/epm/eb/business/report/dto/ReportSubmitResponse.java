package kd.epm.eb.business.report.dto;

/**
 * 报表上报的结果
 */
public class ReportSubmitResponse {

    /** 上报结果的状态：成功、有警告、失败 */
    public enum SubmitStatusEnum {
        SUCCESS,
        WARN,
        ERROR
    }
}
