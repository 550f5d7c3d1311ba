// Stand-in for the Cosmic platform's kd.bos.form.control.events.SelectRowsEvent: the selected rows of an entry grid changed.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {

    private final List<Integer> newSelectRows;

    public SelectRowsEvent(Object source, List<Integer> newSelectRows) {
        super(source);
        this.newSelectRows = newSelectRows;
    }

    public List<Integer> getNewSelectRows() {
        return newSelectRows;
    }
}
