package kd.epm.eb.common.rule.edit;

public class FormulaMembPojo implements java.io.Serializable {

    private String dimNumber;

    private String dimensionNameString;

    private String memberIdString;

    private String nameString;

    private String numberString;

    private Boolean variable;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimensionNameString() {
        return dimensionNameString;
    }

    public void setDimensionNameString(String dimensionNameString) {
        this.dimensionNameString = dimensionNameString;
    }

    public String getMemberIdString() {
        return memberIdString;
    }

    public void setMemberIdString(String memberIdString) {
        this.memberIdString = memberIdString;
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

    public boolean isVariable() {
        return Boolean.TRUE.equals(variable);
    }

    public void setVariable(Boolean variable) {
        this.variable = variable;
    }
}
