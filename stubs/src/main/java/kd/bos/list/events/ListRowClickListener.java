// Stand-in for the Cosmic platform's kd.bos.list.events.ListRowClickListener: listens to clicks on list rows.
package kd.bos.list.events;

public interface ListRowClickListener {

    default void listRowClick(ListRowClickEvent evt) {
    }

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
