// Stand-in for the Cosmic platform's kd.bos.entity.list.QueryBuilder: what a list queries (entity, filters, order).
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    private String entityName;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters == null ? new QFilter[0] : filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
