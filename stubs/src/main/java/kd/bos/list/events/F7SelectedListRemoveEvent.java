// Stand-in for the Cosmic platform's kd.bos.list.events.F7SelectedListRemoveEvent: items were removed from an F7's
// list of selected items (the parameter says which).
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {

    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    public Object getParam() {
        return param;
    }
}
