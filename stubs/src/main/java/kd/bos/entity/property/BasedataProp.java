// Stand-in for the Cosmic platform's kd.bos.entity.property.BasedataProp: a reference field; its value is a
// DynamicObject of the referenced entity (getBaseEntityId()).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.orm.store.EntityStore;

public class BasedataProp extends DynamicProperty implements IFieldHandle {

    private String baseEntityId;
    private DynamicObjectType complexType;
    private boolean mustInput;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
        if (baseEntityId == null && complexType != null) {
            baseEntityId = complexType.getName();
        }
    }

    // The property holding the referenced id: the stand-in's reference holds the referenced row, so it keeps none.
    public void setRefIdProp(DynamicProperty refIdProp) {
    }

    public void setRefIdPropName(String refIdPropName) {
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
        List<FilterField> fields = new ArrayList<>();
        String path = IFieldHandle.path(this);
        fields.add(new FilterField(path, this, getDisplayName()));
        DynamicObjectType refType = complexType != null ? complexType
                : baseEntityId != null ? EntityStore.type(baseEntityId) : null;
        if (refType != null) {
            for (IDataEntityProperty p : refType.getProperties()) {
                fields.add(new FilterField(path + "." + p.getName(), p,
                        new LocaleString(getDisplayName().getLocaleValue() + "." + p.getDisplayName().getLocaleValue())));
            }
        }
        return fields;
    }
}
