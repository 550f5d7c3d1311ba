// Stand-in for the Cosmic platform's kd.bos.entity.BillEntityType: the type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
