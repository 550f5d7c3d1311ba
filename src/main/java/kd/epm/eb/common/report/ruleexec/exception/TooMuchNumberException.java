package kd.epm.eb.common.report.ruleexec.exception;

/**
 * 规则右式含有实数，执行范围过大
 */
public class TooMuchNumberException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TooMuchNumberException(String message) {
        super(message);
    }
}
