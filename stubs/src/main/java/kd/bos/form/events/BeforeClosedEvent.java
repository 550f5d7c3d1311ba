// Stand-in for the Cosmic platform's kd.bos.form.events.BeforeClosedEvent: before a form closes; cancellable. The
// stand-in never asks to save changed data on closing, so whether to check for changes is not kept.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }
}
