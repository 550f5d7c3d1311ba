// Stand-in for the Cosmic platform's clear-selection listener of a list (BillList.addClearSelectionListener).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClearSelectionListener {

    void clearSelection(EventObject e);
}
