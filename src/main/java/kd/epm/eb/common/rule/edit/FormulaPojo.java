package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;

public class FormulaPojo implements java.io.Serializable {

    private FormulaPojo attributePojo;

    private String callbackMethodNameString;

    private FormulaPojo childFormulaPojo;

    private FormulaPojo childFormulaPojoByAttributeVal;

    private Integer dimMemberRangeIndex;

    private String idString;

    private String keyString;

    private String mainDimNumber;

    private String mainMemberIdString;

    private Boolean newFun;

    private List<FormulaMembPojo> notMainMemberList;

    private String numberString;

    private Boolean removeBoolean;

    private StylePojo stylePojo;

    private List<FormulaPojo> subFormulaPojoList;

    private String toolEnumKeyString;

    private String typeString;

    private String uuidString;

    private String valueString;

    public FormulaPojo getAttributePojo() {
        return attributePojo;
    }

    public void setAttributePojo(FormulaPojo attributePojo) {
        this.attributePojo = attributePojo;
    }

    public String getCallbackMethodNameString() {
        return callbackMethodNameString;
    }

    public void setCallbackMethodNameString(String callbackMethodNameString) {
        this.callbackMethodNameString = callbackMethodNameString;
    }

    public FormulaPojo getChildFormulaPojo() {
        return childFormulaPojo;
    }

    public void setChildFormulaPojo(FormulaPojo childFormulaPojo) {
        this.childFormulaPojo = childFormulaPojo;
    }

    public FormulaPojo getChildFormulaPojoByAttributeVal() {
        return childFormulaPojoByAttributeVal;
    }

    public void setChildFormulaPojoByAttributeVal(FormulaPojo childFormulaPojoByAttributeVal) {
        this.childFormulaPojoByAttributeVal = childFormulaPojoByAttributeVal;
    }

    public Integer getDimMemberRangeIndex() {
        return dimMemberRangeIndex;
    }

    public void setDimMemberRangeIndex(Integer dimMemberRangeIndex) {
        this.dimMemberRangeIndex = dimMemberRangeIndex;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public String getMainMemberIdString() {
        return mainMemberIdString;
    }

    public void setMainMemberIdString(String mainMemberIdString) {
        this.mainMemberIdString = mainMemberIdString;
    }

    public Boolean getNewFun() {
        return newFun;
    }

    public void setNewFun(Boolean newFun) {
        this.newFun = newFun;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = subFormulaPojoList;
    }

    public String getToolEnumKeyString() {
        return toolEnumKeyString;
    }

    public void setToolEnumKeyString(String toolEnumKeyString) {
        this.toolEnumKeyString = toolEnumKeyString;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
