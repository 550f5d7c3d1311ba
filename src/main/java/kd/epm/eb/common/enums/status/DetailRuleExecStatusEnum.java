package kd.epm.eb.common.enums.status;

/**
 * 规则方案执行明细（每条规则一行）的状态
 */
public enum DetailRuleExecStatusEnum {
    /** 执行中 */
    EXEC_ING("1"),
    /** 执行结束 */
    EXEC_END("2"),
    /** 执行失败 */
    EXEC_FAIL("5");

    private final String code;

    DetailRuleExecStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
