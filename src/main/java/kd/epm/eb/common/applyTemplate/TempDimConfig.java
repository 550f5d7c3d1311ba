package kd.epm.eb.common.applyTemplate;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 申请模板中一个维度的面板设置：维度编码及其在面板上显示的标识
 */
public class TempDimConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String number;
    @JsonProperty
    private String flag;

    public String getFlag() {
        return flag;
    }
}
