// Stand-in for the Cosmic platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a
// DynamicObject, named after its entity. Besides the fields the product's metadata gives an entity (EntityStore), the
// properties are registered as values are set (a DynamicObject value makes a BasedataProp, a DynamicObjectCollection
// an EntryProp, ...) or by the callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType implements IDataEntityType, Cloneable, Serializable {

    private String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;
    private LocaleString displayName;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) properties.get(propName);
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
    }

    public void registerSimpleProperty(DynamicProperty property) {
        addProperty(property);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The type of the rows of an entry of this type, made (as an entry type) on first use. */
    public DynamicObjectType entryItemType(String entryName) {
        IDataEntityProperty p = properties.get(entryName);
        if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType() != null) {
            return ((EntryProp) p).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType item = newEntryType(entryName);
        item.setParent(this);
        if (!(p instanceof MulBasedataProp)) {
            // a multi-select reference field keeps its property: only its rows' type is made here
            addProperty(new EntryProp(entryName, item));
        }
        return item;
    }

    protected DynamicObjectType newEntryType(String entryName) {
        return new kd.bos.entity.EntryType(entryName);
    }

    /** Registers a property for a value set under a name that the type does not know yet (null tells nothing). */
    public void learn(String propName, Object value) {
        if (propName == null || value == null || properties.get(propName) != null) {
            return;
        }
        DynamicProperty p;
        if (value instanceof DynamicObjectCollection) {
            p = new EntryProp(propName, ((DynamicObjectCollection) value).getDynamicObjectType());
        } else if (value instanceof DynamicObject) {
            BasedataProp b = new BasedataProp();
            b.setComplexType(((DynamicObject) value).getDynamicObjectType());
            p = b;
        } else if (value instanceof Boolean) {
            p = new BooleanProp();
        } else if (value instanceof Long || value instanceof Integer) {
            p = new LongProp();
        } else if (value instanceof ILocaleString) {
            p = new TextProp();
            p.setPropertyType(OrmLocaleValue.class);
        } else {
            // any other value, a String too, a field of its class (a TextProp is a declared text field)
            p = new FieldProp(propName, value.getClass());
        }
        p.setName(propName);
        addProperty(p);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
