// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.DynamicObject: an entity row, its values by property
// name; its DynamicObjectType names the entity. A reference field holds a DynamicObject of the referenced entity, an
// entry a DynamicObjectCollection, a multi-language field an OrmLocaleValue. The primary key is the value "id".
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.impl.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.store.RowFilter;

public class DynamicObject implements Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType("");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values by property name, in the order they were set (the stand-in's own view of the row). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (values.containsKey(name)) {
            Object v = values.get(name);
            // a field declared as plain text reads as text, also where a stored row holds a multi-language value
            return v instanceof ILocaleString && isPlainText(p) ? ((ILocaleString) v).getLocaleValue() : v;
        }
        if (p instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        if (p != null && !p.getName().equals(name)) {
            return values.get(p.getName());
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // the platform's property names ignore case
            if (value.getKey().equalsIgnoreCase(name)) {
                return value.getValue();
            }
        }
        if (isLocaleField(name, p)) {
            // a multi-language field always holds a value, empty until a text is set
            OrmLocaleValue empty = new OrmLocaleValue();
            values.put(name, empty);
            return empty;
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperties().get(name);
        Object old = values.get(name);
        if (value instanceof String && (old instanceof ILocaleString && !isPlainText(p) || isLocaleField(name, p))) {
            OrmLocaleValue lv = OrmLocaleValue.of(old);
            lv.setLocaleValue((String) value);
            value = lv;
        } else if (value instanceof LocaleString && !(value instanceof OrmLocaleValue)) {
            value = OrmLocaleValue.of(value);
        } else if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = reference((BasedataProp) p, value);
        } else if (p instanceof IntegerProp && value instanceof Long) {
            value = ((Long) value).intValue();
        } else if (p instanceof ComboProp && value != null && !(value instanceof String)) {
            value = String.valueOf(value); // a combo's value is its item's value text
        } else if (p instanceof MulBasedataProp && (value instanceof Object[] || value instanceof Collection)
                && !(value instanceof DynamicObjectCollection)) {
            // ids of the referenced rows (a multi-select field set from a list)
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(type.entryItemType(name), this);
            BasedataProp ref = new BasedataProp();
            ref.setBaseEntityId(((MulBasedataProp) p).getBaseEntityId());
            for (Object id : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                rows.addNew().set("fbasedataid", reference(ref, id));
            }
            value = rows;
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        type.learn(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    /** A multi-language field: one known to hold such texts, or (when not known as plain text) the "name" of an entity. */
    private boolean isLocaleField(String name, IDataEntityProperty p) {
        return p != null ? ILocaleString.class.isAssignableFrom(p.getPropertyType())
                : "name".equals(name) && type instanceof EntityType;
    }

    /** A field declared as plain text (a form's TextEdit, the product's metadata): never multi-language. */
    private static boolean isPlainText(IDataEntityProperty p) {
        return p instanceof TextProp && p.getPropertyType() == String.class;
    }

    private static DynamicObject reference(BasedataProp p, Object id) {
        if (EntityStore.isEmptyId(id)) {
            return null;
        }
        String entity = p.getBaseEntityId();
        DynamicObject row = entity == null ? null : EntityStore.find(entity, id);
        if (row != null) {
            return EntityStore.copy(row);
        }
        DynamicObject stub = new DynamicObject(p.getComplexType() != null ? p.getComplexType() : EntityStore.type(entity));
        stub.set("id", id);
        return stub;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The platform clears the change flags here; the stand-in keeps none. */
    public void refreshDataEntityState() {
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = RowFilter.plain(get(name));
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.bool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryItemType(name), this);
        values.put(name, rows);
        return rows;
    }

    public OrmLocaleValue getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof OrmLocaleValue) {
            return (OrmLocaleValue) v;
        }
        OrmLocaleValue lv = OrmLocaleValue.of(v instanceof ILocaleString || v == null ? v : v.toString());
        values.put(name, lv);
        type.learn(name, lv);
        return lv;
    }

    static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + "(" + getPkValue() + ")";
    }
}
