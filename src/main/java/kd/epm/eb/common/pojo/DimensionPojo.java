package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 维度的简要信息
 */
public class DimensionPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimensionNumberString;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }
}
