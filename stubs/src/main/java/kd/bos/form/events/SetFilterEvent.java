// Stand-in for the Cosmic platform's kd.bos.form.events.SetFilterEvent: a list is about to query its rows; plug-ins
// add filters and the order. The source is the list control.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters;
    private List<QFilter> customQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters, String orderBy) {
        super(source);
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
