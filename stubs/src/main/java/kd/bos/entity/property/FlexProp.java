// Stand-in for the Cosmic platform's kd.bos.entity.property.FlexProp: a flexible (auxiliary dimension) field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

    private int flexTypeId;

    public int getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(int flexTypeId) {
        this.flexTypeId = flexTypeId;
    }
}
