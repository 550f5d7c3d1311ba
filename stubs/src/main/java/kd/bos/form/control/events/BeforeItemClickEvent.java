// Stand-in for the Cosmic platform's kd.bos.form.control.events.BeforeItemClickEvent: before an item click; cancellable.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {

    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
