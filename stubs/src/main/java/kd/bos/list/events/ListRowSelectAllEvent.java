// Stand-in for the Cosmic platform's kd.bos.list.events.ListRowSelectAllEvent: all rows of a list were (un)selected.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {

    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
