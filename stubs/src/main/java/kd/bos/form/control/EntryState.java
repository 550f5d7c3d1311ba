// Part of the stand-in for the Cosmic platform's entry grid (EntryGrid.getEntryState()): the grid's client state,
// "row" = the focus row, "selrows" = the selected rows.
package kd.bos.form.control;

import java.util.LinkedHashMap;

public class EntryState extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public int getFocusRow() {
        Object row = get("row");
        return row == null ? -1 : (Integer) row;
    }
}
