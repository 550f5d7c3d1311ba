// Stand-in for the Cosmic platform's kd.bos.entity.SubEntryType: the type of the rows of a sub-entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
