// Stand-in for the Cosmic platform's kd.bos.form.field.events.BasedataFuzzySearchEvent: the rows a basedata field's
// fuzzy search (typing in the field) found; listeners may rewrite them.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {

    private final List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Object> getQueryData() {
        return queryData;
    }
}
