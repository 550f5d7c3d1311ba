// Stand-in for the Cosmic platform's kd.bos.list.events.QueryExceedMaxCountEvent: a list query found more rows than
// the list shows at most; a listener may give the count itself or cancel the warning.
package kd.bos.list.events;

import java.util.EventObject;

public class QueryExceedMaxCountEvent extends EventObject {

    private int dataCount;
    private boolean cancel;

    public QueryExceedMaxCountEvent(Object source, int dataCount) {
        super(source);
        this.dataCount = dataCount;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
