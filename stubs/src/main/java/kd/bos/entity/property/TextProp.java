// Stand-in for the Cosmic platform's kd.bos.entity.property.TextProp: a text field (String or multi-language).
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        setPropertyType(String.class);
    }
}
