package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleRangePojo implements java.io.Serializable {

    private String idString;

    private String nameString;

    private Boolean necessaryBoolean;

    private String numberString;

    private List<RuleRangMemberPojo> removeRuleRangMemberPojoList;

    private List<RuleRangMemberPojo> ruleRangMemberPojoList;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public Boolean getNecessaryBoolean() {
        return necessaryBoolean;
    }

    public void setNecessaryBoolean(Boolean necessaryBoolean) {
        this.necessaryBoolean = necessaryBoolean;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<RuleRangMemberPojo> getRemoveRuleRangMemberPojoList() {
        return removeRuleRangMemberPojoList;
    }

    public void setRemoveRuleRangMemberPojoList(List<RuleRangMemberPojo> removeRuleRangMemberPojoList) {
        this.removeRuleRangMemberPojoList = removeRuleRangMemberPojoList;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }
}
