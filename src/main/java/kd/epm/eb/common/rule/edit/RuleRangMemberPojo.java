package kd.epm.eb.common.rule.edit;

public class RuleRangMemberPojo implements java.io.Serializable {

    private Boolean hasAggBoolean;

    private String idString;

    private String nameString;

    private String numberString;

    private Boolean propBoolean;

    private RuleRangMemberPojo propRuleRangMemberPojo;

    private String rangEnumNameString;

    private String rangEnumNumberString;

    private String scopeString;

    private Boolean variable;

    private String viewIdString;

    public Boolean getHasAggBoolean() {
        return hasAggBoolean;
    }

    public void setHasAggBoolean(Boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
    }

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

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public Boolean getPropBoolean() {
        return propBoolean;
    }

    public void setPropBoolean(Boolean propBoolean) {
        this.propBoolean = propBoolean;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return propRuleRangMemberPojo;
    }

    public void setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
        this.propRuleRangMemberPojo = propRuleRangMemberPojo;
    }

    public String getRangEnumNameString() {
        return rangEnumNameString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }

    public String getRangEnumNumberString() {
        return rangEnumNumberString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public Boolean getVariable() {
        return variable;
    }

    public void setVariable(Boolean variable) {
        this.variable = variable;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }
}
