// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.events.GetEntityTypeEventArgs: a form asks for its entity
// type; a plug-in may give a changed copy.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {

    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
