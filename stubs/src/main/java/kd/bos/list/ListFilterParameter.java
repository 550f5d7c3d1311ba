// Stand-in for the Cosmic platform's kd.bos.list.ListFilterParameter: the filters and order of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private List<QFilter> qFilters;
    private String orderBy;

    public ListFilterParameter() {
        this(null, null);
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
