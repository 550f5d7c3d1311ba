// Stand-in for the Cosmic platform's kd.bos.entity.ValueTextItem: a value with its display text.
package kd.bos.entity;

import java.io.Serializable;

public class ValueTextItem implements Serializable {

    private String value;
    private String text;

    public ValueTextItem() {
    }

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return value + ":" + text;
    }
}
