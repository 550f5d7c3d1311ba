// Stand-in for the Cosmic platform's kd.bos.form.control.events.BeforeClickEvent: before a click; a listener may cancel it.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {

    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
