// Stand-in for the Cosmic platform's kd.bos.list.F7SelectedList: the list of values picked so far beside an F7 list;
// keeps its items.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.host.HostLog;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private final List<ValueTextItem> items = new ArrayList<>();

    // The Host has no step that removes a picked item: the listeners would hear nothing.
    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) {
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener l) {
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
