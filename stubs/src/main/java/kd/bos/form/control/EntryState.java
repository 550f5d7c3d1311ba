// Part of the stand-in for the Cosmic platform's entry grid (EntryGrid.getEntryState()): the grid's client state,
// "row" = the focus row, "selrows" = the selected rows.
package kd.bos.form.control;

public class EntryState extends AbstractGrid.GridState {

    private static final long serialVersionUID = 1L;
}
