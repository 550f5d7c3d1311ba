// Stand-in for the Cosmic platform's kd.bos.form.field.ComboItem: an item of a combo field (caption and value).
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
