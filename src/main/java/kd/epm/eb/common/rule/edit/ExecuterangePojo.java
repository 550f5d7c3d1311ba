package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 规则执行范围（LeafFeature）的一个选项
 */
public class ExecuterangePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String valueString;
    private String labelString;
    private Boolean disabledBoolean;

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getLabelString() {
        return labelString;
    }

    public void setLabelString(String labelString) {
        this.labelString = labelString;
    }

    public Boolean getDisabledBoolean() {
        return disabledBoolean;
    }

    public void setDisabledBoolean(Boolean disabledBoolean) {
        this.disabledBoolean = disabledBoolean;
    }
}
