package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 页面元素的样式：宽、高（如 "460px"）、颜色
 */
public class StylePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String heightString;
    private String widthString;
    private String colorString;

    public String getHeightString() {
        return heightString;
    }

    public StylePojo setHeightString(String heightString) {
        this.heightString = heightString;
        return this;
    }

    public String getWidthString() {
        return widthString;
    }

    public StylePojo setWidthString(String widthString) {
        this.widthString = widthString;
        return this;
    }

    public String getColorString() {
        return colorString;
    }

    public StylePojo setColorString(String colorString) {
        this.colorString = colorString;
        return this;
    }
}
