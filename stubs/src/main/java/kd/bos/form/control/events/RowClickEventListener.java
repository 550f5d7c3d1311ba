// Stand-in for the Cosmic platform's kd.bos.form.control.events.RowClickEventListener: listens to entry grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
