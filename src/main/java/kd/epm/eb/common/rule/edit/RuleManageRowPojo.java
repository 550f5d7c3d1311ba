package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.OptionPojo;

public class RuleManageRowPojo implements java.io.Serializable {

    private String businessModelIdLongString;

    private String businessModelNameString;

    private String dimensionNumberString;

    private List<OptionPojo> dimensionOptionPojoList;

    private Boolean enableBoolean;

    private List<ExecuterangePojo> executerangePojoList;

    private String executerangeString;

    private List<FormulaPojo> formulaPojoList;

    private String idString;

    private List<RuleRangePojo> individualRuleRangePojoList;

    private String modelIdLongString;

    private String numberString;

    private String selectDimensionNumberString;

    private Integer orderNumberInteger;

    private Boolean readOnlyBoolean;

    private List<RuleRangePojo> ruleRangePojoList;

    public String getBusinessModelIdLongString() {
        return businessModelIdLongString;
    }

    public void setBusinessModelIdLongString(String businessModelIdLongString) {
        this.businessModelIdLongString = businessModelIdLongString;
    }

    public String getBusinessModelNameString() {
        return businessModelNameString;
    }

    public void setBusinessModelNameString(String businessModelNameString) {
        this.businessModelNameString = businessModelNameString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public List<OptionPojo> getDimensionOptionPojoList() {
        return dimensionOptionPojoList;
    }

    public void setDimensionOptionPojoList(List<OptionPojo> dimensionOptionPojoList) {
        this.dimensionOptionPojoList = dimensionOptionPojoList;
    }

    public Boolean getEnableBoolean() {
        return enableBoolean;
    }

    public void setEnableBoolean(Boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
    }

    public List<ExecuterangePojo> getExecuterangePojoList() {
        return executerangePojoList;
    }

    public void setExecuterangePojoList(List<ExecuterangePojo> executerangePojoList) {
        this.executerangePojoList = executerangePojoList;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public void setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public List<RuleRangePojo> getIndividualRuleRangePojoList() {
        return individualRuleRangePojoList;
    }

    public void setIndividualRuleRangePojoList(List<RuleRangePojo> individualRuleRangePojoList) {
        this.individualRuleRangePojoList = individualRuleRangePojoList;
    }

    public String getModelIdLongString() {
        return modelIdLongString;
    }

    public void setModelIdLongString(String modelIdLongString) {
        this.modelIdLongString = modelIdLongString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public Integer getOrderNumberInteger() {
        return orderNumberInteger;
    }

    public void setOrderNumberInteger(Integer orderNumberInteger) {
        this.orderNumberInteger = orderNumberInteger;
    }

    public Boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public void setReadOnlyBoolean(Boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public void setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
    }

    public String getSelectDimensionNumberString() {
        return selectDimensionNumberString;
    }

    public void setSelectDimensionNumberString(String selectDimensionNumberString) {
        this.selectDimensionNumberString = selectDimensionNumberString;
    }
}
