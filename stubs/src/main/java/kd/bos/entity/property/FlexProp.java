// Stand-in for the Cosmic platform's kd.bos.entity.property.FlexProp: a flexible (auxiliary dimension) field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

    /** The flex type of the field: the stand-in has no form metadata, so none (0). */
    public int getFlexTypeId() {
        return 0;
    }
}
