// Stand-in for the Cosmic platform's kd.bos.list.events.ListRowSelectAllEvent: all rows of a list were (un)selected.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {

    private final boolean selectAll;

    public ListRowSelectAllEvent(Object source, boolean selectAll) {
        super(source);
        this.selectAll = selectAll;
    }

    public boolean isSelectAll() {
        return selectAll;
    }
}
