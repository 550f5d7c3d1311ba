package kd.epm.eb.common.report.ruleexec.exception;

/**
 * 规则方案执行已被取消
 */
public class RuleCaseExecCancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuleCaseExecCancelException(String message) {
        super(message);
    }
}
