// Stand-in for the Cosmic platform's kd.bos.entity.property.IntegerProp: an integer field (a whole number set on it
// is kept as an Integer).
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
    }
}
