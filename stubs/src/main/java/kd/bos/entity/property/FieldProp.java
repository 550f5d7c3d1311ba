// Stand-in for the Cosmic platform's kd.bos.entity.property.FieldProp: a simple (scalar) field of an entity.
package kd.bos.entity.property;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public class FieldProp extends DynamicProperty implements IFieldHandle {

    private boolean mustInput;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    @Override
    public boolean isMustInput() {
        return mustInput;
    }

    @Override
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public List<FilterField> createFilterFields(MainEntityType mainType) {
        return Collections.singletonList(new FilterField(IFieldHandle.path(this), this, getDisplayName()));
    }
}
