package kd.epm.eb.common.pojo;

public class StylePojo implements java.io.Serializable {

    private String colorString;

    private String heightString;

    public String getColorString() {
        return colorString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
    }

    public String getHeightString() {
        return heightString;
    }

    public void setHeightString(String heightString) {
        this.heightString = heightString;
    }
}
