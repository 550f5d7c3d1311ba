// Stand-in for the Cosmic platform's kd.bos.entity.EntryType: the type of the rows of an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** The platform rebuilds its property index here; the stand-in finds properties by name directly. */
    public void createPropIndexs() {
    }

    // Whether the entry is stored: the in-memory store keeps whatever a row holds.
    public void setDbIgnore(boolean dbIgnore) {
    }

    @Override
    protected DynamicObjectType newEntryType(String entryName) {
        return new SubEntryType(entryName);
    }
}
