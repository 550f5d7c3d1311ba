// Stand-in for the Cosmic platform's kd.bos.entity.property.BooleanProp: a check-box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }
}
