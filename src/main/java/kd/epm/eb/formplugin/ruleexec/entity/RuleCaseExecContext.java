/*
 * Pairs a rule case with the id of its execution log record, so both can be passed and serialized
 * together as one unit.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;

public class RuleCaseExecContext implements Serializable {

    private RuleCase ruleCase;

    //执行日志id
    private Long logId;

    /**
     * The no-arg constructor leaves both fields null until the setters are called.
     */
    public RuleCaseExecContext() {
    }

    public RuleCaseExecContext(RuleCase ruleCase, Long logId) {
        this.ruleCase = ruleCase;
        this.logId = logId;
    }

    public RuleCase getRuleCase() {
        return ruleCase;
    }

    public void setRuleCase(RuleCase ruleCase) {
        this.ruleCase = ruleCase;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

}
