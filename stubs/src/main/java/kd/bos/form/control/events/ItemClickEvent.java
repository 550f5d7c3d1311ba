// Stand-in for the Cosmic platform's kd.bos.form.control.events.ItemClickEvent: a toolbar or menu item was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
