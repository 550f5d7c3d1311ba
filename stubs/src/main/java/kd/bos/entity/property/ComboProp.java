// Stand-in for the Cosmic platform's kd.bos.entity.property.ComboProp: a combo (drop-down) field; its value is the
// text of the item picked.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    public ComboProp() {
        setPropertyType(String.class);
    }
}
