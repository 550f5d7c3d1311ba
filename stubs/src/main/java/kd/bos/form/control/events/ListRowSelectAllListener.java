// Stand-in for the Cosmic platform's select-all listener of a list (BillList.addListRowSelectAllListeners).
package kd.bos.form.control.events;

import kd.bos.list.events.ListRowSelectAllEvent;

public interface ListRowSelectAllListener {

    void listRowSelectAll(ListRowSelectAllEvent e);
}
