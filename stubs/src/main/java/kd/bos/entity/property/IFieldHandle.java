// Stand-in for the Cosmic platform's kd.bos.entity.property.IFieldHandle: a property that is a field of a form.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {

    boolean isMustInput();

    void setMustInput(boolean mustInput);

    /** The fields a filter can be set on for this field (a reference field: itself and each field of its entity). */
    List<FilterField> createFilterFields(MainEntityType mainType);

    /** The field's path from the main entity: "name", or "entryentity.name" for a field of an entry. */
    static String path(DynamicProperty prop) {
        return prop.getParent() instanceof EntryType ? prop.getParent().getName() + "." + prop.getName() : prop.getName();
    }
}
