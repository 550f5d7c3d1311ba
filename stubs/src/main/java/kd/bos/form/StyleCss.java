// Stand-in for the Cosmic platform's kd.bos.form.StyleCss: the size of a shown form (not kept: the Host draws no form).
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
