// Stand-in for the Cosmic platform's kd.bos.list.events.ListRowClickEvent: a row of a list was clicked.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {

    private final int row;
    private final ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent(Object source, int row, ListSelectedRow currentListSelectedRow) {
        super(source);
        this.row = row;
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    public int getRow() {
        return row;
    }
}
