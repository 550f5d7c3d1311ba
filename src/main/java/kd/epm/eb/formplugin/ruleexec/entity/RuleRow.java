/*
 * Wraps one resolved rule together with the member ranges that limit where it runs. execRange maps
 * a key to member conditions, as parsed by RuleCase from the stored range JSON. fillExecRange maps
 * a key to a set of strings.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private RuleDto ruleDto;
    private Map<String, List<MemberCondition>> execRange;
    private Map<String, Set<String>> fillExecRange;

    /**
     * Only ruleDto is set at construction; both range maps stay null until their setters run.
     */
    public RuleRow(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public  Map<String, List<MemberCondition>> getExecRange() {
        return execRange;
    }

    public void setExecRange( Map<String, List<MemberCondition>> execRange) {
        this.execRange = execRange;
    }

    public Map<String, Set<String>> getFillExecRange() {
        return fillExecRange;
    }

    public void setFillExecRange(Map<String, Set<String>> fillExecRange) {
        this.fillExecRange = fillExecRange;
    }

}
