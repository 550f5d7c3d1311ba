// Stand-in for the Cosmic platform's kd.bos.list.F7SelectedList: the list of values picked so far beside an F7 list;
// keeps its items; the user removes one or all of them (fireRemove).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.host.HostLog;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) {
        removeListeners.add(l);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener l) {
        removeAllListeners.add(l);
    }

    /**
     * Host "remove:KEY=VALUE" (or "remove:KEY", value null: all): the user removes the item of that value (or all); the
     * remove (remove-all) listeners hear it, the event's parameter the value (null).
     */
    public void fireRemove(String value) {
        if (value == null) {
            removeAllItemsByClient();
        } else {
            items.removeIf(item -> value.equals(item.getValue()));
            HostLog.print("list", key + " picked " + describe(items));
        }
        for (F7SelectedListRemoveListener l : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            l.RemoveClick(new F7SelectedListRemoveEvent(this, value));
        }
    }

    public void addItems(List<ValueTextItem> newItems) {
        items.addAll(newItems);
        HostLog.print("list", key + " picked " + describe(items));
    }

    public void removeAllItemsByClient() {
        items.clear();
        HostLog.print("list", key + " picked nothing");
    }

    private static List<String> describe(List<ValueTextItem> items) {
        List<String> list = new ArrayList<>();
        for (ValueTextItem item : items) {
            list.add(item.getValue() + "=" + item.getText());
        }
        return list;
    }
}
