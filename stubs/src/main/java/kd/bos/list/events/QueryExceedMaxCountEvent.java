// Stand-in for the Cosmic platform's kd.bos.list.events.QueryExceedMaxCountEvent: a list query found more rows than
// the list shows at most; a listener may give the count itself (not kept: nothing here shows it) or cancel the warning.
package kd.bos.list.events;

import java.util.EventObject;

public class QueryExceedMaxCountEvent extends EventObject {

    private boolean cancel;

    public QueryExceedMaxCountEvent(Object source) {
        super(source);
    }

    public void setDataCount(int dataCount) {
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
