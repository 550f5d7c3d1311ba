// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a named property of a
// DynamicObjectType; its value lives in the DynamicObject under the property's name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private String name;
    private Class<?> propertyType = Object.class;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String alias;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    // Whether the field is stored: the in-memory store keeps whatever a row holds.
    public void setDbIgnore(boolean dbIgnore) {
    }

    // The stored column: the in-memory store keeps every field under its name unless an alias was set.
    public String getAlias() {
        return alias != null ? alias : name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
