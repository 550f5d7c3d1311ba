package kd.epm.eb.common.rule.edit;

import java.util.List;

public class ModelPojo implements java.io.Serializable {

    private List<RuleManageRowPojo> ruleManageRowPojoList;

    private String versionString;

    /** 前端当前选中的规则行 */
    private String focusIdString;

    public List<RuleManageRowPojo> getRuleManageRowPojoList() {
        return ruleManageRowPojoList;
    }

    public void setRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        this.ruleManageRowPojoList = ruleManageRowPojoList;
    }

    public String getVersionString() {
        return versionString;
    }

    public void setVersionString(String versionString) {
        this.versionString = versionString;
    }

    public String getFocusIdString() {
        return focusIdString;
    }

    public void setFocusIdString(String focusIdString) {
        this.focusIdString = focusIdString;
    }
}
