// Stand-in for the Cosmic platform's kd.bos.form.control.events.SearchClickEvent: the search button of a list's filter
// container was clicked; carries the main-org ids chosen there.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class SearchClickEvent extends EventObject {

    private final List<Long> selectMainOrgIds;

    public SearchClickEvent(Object source, List<Long> selectMainOrgIds) {
        super(source);
        this.selectMainOrgIds = selectMainOrgIds == null ? new ArrayList<Long>() : selectMainOrgIds;
    }

    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
