package kd.epm.eb.common.pojo;

public class OptionPojo implements java.io.Serializable {

    private String labelString;

    private String valueString;

    public String getLabelString() {
        return labelString;
    }

    public void setLabelString(String labelString) {
        this.labelString = labelString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
