// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs: entry rows were moved
// (up, down, to the top or bottom).
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterMoveEntryEventArgs {

    private final EntryProp entryProp;

    public AfterMoveEntryEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
