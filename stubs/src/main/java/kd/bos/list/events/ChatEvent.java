// Stand-in for the Cosmic platform's kd.bos.list.events.ChatEvent: the chat button of a list row; cancellable.
package kd.bos.list.events;

import java.util.EventObject;

public class ChatEvent extends EventObject {

    private boolean cancel;

    public ChatEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
