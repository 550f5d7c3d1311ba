package kd.epm.eb.common.enums.status;

/**
 * 规则方案执行记录的状态（编码同执行日志的 ExecuteStatusEnum）
 */
public enum ReportRuleExecStatusEnum {
    /** 执行中 */
    EXEC_ING("1"),
    /** 执行成功 */
    EXEC_END("2"),
    /** 已取消 */
    EXEC_CANCEL_END("4"),
    /** 失败 */
    EXEC_FAIL("5");

    private final String code;

    ReportRuleExecStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
