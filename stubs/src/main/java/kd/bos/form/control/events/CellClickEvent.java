// Stand-in for the Cosmic platform's kd.bos.form.control.events.CellClickEvent: a grid cell was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {

    private final int row;
    private final String fieldKey;

    public CellClickEvent(Object source, int row, String fieldKey) {
        super(source);
        this.row = row;
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
