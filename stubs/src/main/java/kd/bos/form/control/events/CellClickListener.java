// Stand-in for the Cosmic platform's kd.bos.form.control.events.CellClickListener: listens to grid cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {

    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
