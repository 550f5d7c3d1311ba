// Stand-in for the Cosmic platform's kd.bos.entity.property.TextProp: a text field (String or multi-language).
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        setPropertyType(String.class);
    }

    /** The field's maximum length; 0 when it has none. */
    private int maxLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
