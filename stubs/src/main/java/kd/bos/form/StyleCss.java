// Stand-in for the Cosmic platform's kd.bos.form.StyleCss: the size of a shown form.
package kd.bos.form;

public class StyleCss {

    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
