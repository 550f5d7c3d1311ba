// Stand-in for the Cosmic platform's kd.bos.mvc.list.ListDataProvider: gives a list its rows: the stored rows of the
// list's entity that pass its filters, in its order (BusinessDataServiceHelper over the store). Plug-ins subclass it
// to change the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private List<QFilter> qFilters = new ArrayList<>();
    private QueryBuilder queryBuilder;
    private final QueryResult queryResult = new QueryResult();

    // Set by the list before it asks for rows.
    public void setEntityName(String entityName) {
        getQueryBuilder().setEntityName(entityName);
    }

    public void setOrderBy(String orderBy) {
        getQueryBuilder().setOrderBy(orderBy);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        getQueryBuilder().setFilters(this.qFilters.toArray(new QFilter[0]));
    }

    public QueryBuilder getQueryBuilder() {
        if (queryBuilder == null) {
            queryBuilder = new QueryBuilder();
            queryBuilder.setFilters(qFilters.toArray(new QFilter[0]));
        }
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    private DynamicObject[] query() {
        QueryBuilder qb = getQueryBuilder();
        if (qb.getEntityName() == null) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(qb.getEntityName(), "*", qb.getFilters(), qb.getOrderBy());
    }

    // The rows from index start, at most limit of them.
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] all = query();
        int from = Math.max(0, Math.min(start, all.length));
        int to = limit < 0 ? all.length : (int) Math.min((long) from + limit, all.length);
        String entity = getQueryBuilder().getEntityName();
        return new DynamicObjectCollection(EntityStore.type(entity), null, Arrays.asList(all).subList(from, to));
    }

    public int getRealCount() {
        return query().length;
    }
}
