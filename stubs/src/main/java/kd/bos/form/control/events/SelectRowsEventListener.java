// Stand-in for the Cosmic platform's kd.bos.form.control.events.SelectRowsEventListener: listens to row selection changes.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    default void selectRows(SelectRowsEvent evt) {
    }
}
