// Stand-in for the Cosmic platform's kd.bos.form.events.HyperLinkClickArgs: a list's hyperlink click, which by default
// opens the row's bill; cancellable.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {

    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent.getSource());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
