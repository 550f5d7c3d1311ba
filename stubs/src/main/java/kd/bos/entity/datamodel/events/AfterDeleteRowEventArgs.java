// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs: rows of an entry were
// deleted.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {

    private final EntryProp entryProp;

    public AfterDeleteRowEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
