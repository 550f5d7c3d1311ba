// Stand-in for the Cosmic platform's kd.bos.form.control.AbstractGrid: base of grids; its items are the column editors.
package kd.bos.form.control;

import java.util.LinkedHashMap;

import kd.bos.form.container.Container;

public abstract class AbstractGrid extends Container {

    /** The grid's client state: "row" = the focus row, "selrows" = the selected rows. */
    public static class GridState extends LinkedHashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        public int getFocusRow() {
            Object row = get("row");
            return row == null ? -1 : (Integer) row;
        }
    }
}
