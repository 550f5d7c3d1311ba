// Stand-in for the Cosmic platform's kd.bos.entity.filter.FilterParameter: the filters and order a list shows its rows by.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private final String orderBy;

    public FilterParameter(QFilter filter, String orderBy) {
        if (filter != null) {
            qFilters.add(filter);
        }
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
