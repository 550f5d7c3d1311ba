// Stand-in for the Cosmic platform's kd.bos.form.events.PagerClickEvent: the user moved to another page of a list.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {

    private final int pageIndex;
    private final int pageRows;

    public PagerClickEvent(Object source, int pageIndex, int pageRows) {
        super(source);
        this.pageIndex = pageIndex;
        this.pageRows = pageRows;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageRows() {
        return pageRows;
    }
}
