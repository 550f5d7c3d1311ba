// Stand-in for the Cosmic platform's kd.bos.entity.property.LongProp: a long integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
    }
}
