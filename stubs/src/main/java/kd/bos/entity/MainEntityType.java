// Stand-in for the Cosmic platform's kd.bos.entity.MainEntityType: the type of a whole entity (bill, basedata...)
// with its entries. Its entries and fields are those known from its rows and from what callers register.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** This entity and its entries (and their sub-entries) by name; asking for an unknown entry makes it. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<String, EntityType>() {
            @Override
            public EntityType get(Object key) {
                EntityType t = super.get(key);
                if (t == null && key instanceof String && !containsKey(key)) {
                    t = (EntityType) entryItemType((String) key);
                    put((String) key, t);
                }
                return t;
            }
        };
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    private static void addEntries(DynamicObjectType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (item instanceof EntityType && !all.containsKey(p.getName())) {
                    all.put(p.getName(), (EntityType) item);
                    addEntries(item, all);
                }
            }
        }
    }

    /** The fields (not the entries) of this entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof EntryProp) && !fields.containsKey(p.getName())) {
                    fields.put(p.getName(), p);
                }
            }
        }
        return fields;
    }
}
