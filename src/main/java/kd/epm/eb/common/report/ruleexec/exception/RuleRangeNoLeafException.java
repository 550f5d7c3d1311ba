package kd.epm.eb.common.report.ruleexec.exception;

/**
 * 规则的执行范围没有明细成员
 */
public class RuleRangeNoLeafException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuleRangeNoLeafException(String message) {
        super(message);
    }
}
