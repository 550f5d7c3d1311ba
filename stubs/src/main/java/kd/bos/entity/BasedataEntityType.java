// Stand-in for the Cosmic platform's kd.bos.entity.BasedataEntityType: the type of a basedata entity, whose code and
// name fields are "number" and "name".
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
