// Stand-in for the Cosmic platform's kd.bos.entity.filter.FilterBuilder: turns a filter grid of an entity into a QFilter
// (the rows joined with and).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
