package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.io.Serializable;

/**
 * 规则执行方案（eb_executecase）的表头：编码、名称、规则数及执行前校验的提示
 */
public class ExecuteCase implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private int ruleAmount;
    private String message;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRuleAmount() {
        return ruleAmount;
    }

    public void setRuleAmount(int ruleAmount) {
        this.ruleAmount = ruleAmount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
