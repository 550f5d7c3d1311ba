// Stand-in for the Cosmic platform's kd.bos.entity.EntryType: the type of the rows of an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends EntityType {

    private boolean dbIgnore;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** The platform rebuilds its property index here; the stand-in finds properties by name directly. */
    public void createPropIndexs() {
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    protected DynamicObjectType newEntryType(String entryName) {
        return new SubEntryType(entryName);
    }
}
