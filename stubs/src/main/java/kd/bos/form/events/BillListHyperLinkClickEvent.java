// Stand-in for the Cosmic platform's kd.bos.form.events.BillListHyperLinkClickEvent: a hyperlink of a list row was
// clicked, with that row.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
