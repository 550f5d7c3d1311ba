// Stand-in for the Cosmic platform's kd.bos.form.control.events.SelectRowsEvent: the selected rows of an entry grid changed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {

    public SelectRowsEvent(Object source) {
        super(source);
    }
}
