package kd.epm.eb.common.report.ruleexec.exception;

/**
 * 规则方案的关联规则不在可执行的状态
 */
public class RuleCaseUpdateStatusException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuleCaseUpdateStatusException(String message) {
        super(message);
    }
}
