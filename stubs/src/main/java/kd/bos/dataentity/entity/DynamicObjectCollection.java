// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry (or of a
// query result), all of one item type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            type = isEmpty() ? new DynamicObjectType("") : get(0).getDynamicObjectType();
        }
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null && row != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (parent != null && row != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }
}
