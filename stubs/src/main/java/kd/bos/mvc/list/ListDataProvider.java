// Stand-in for the Cosmic platform's kd.bos.mvc.list.ListDataProvider: gives a list its rows: the stored rows of the
// list's entity that pass its filters, in its order (BusinessDataServiceHelper over the store). A list whose columns
// come from an entry (the product's list metadata, EntityStore.metadata) gives a row per entry row: the header with
// only that entry row, whose fields it also holds as "ENTRY.FIELD". Plug-ins subclass it to change the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.EntryProp;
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

    /** The entry whose fields are among the columns of the entity's list (a column "ENTRY.FIELD"), or null. */
    public static String listEntry(String entity) {
        JSONArray columns = entity == null ? null : EntityStore.metadata("lists").getJSONArray(entity);
        for (int i = 0; columns != null && i < columns.size(); i++) {
            String column = columns.getString(i);
            String head = column.indexOf('.') > 0 ? column.substring(0, column.indexOf('.')) : column;
            if (EntityStore.type(entity).getProperties().get(head) instanceof EntryProp) {
                return head;
            }
        }
        return null;
    }

    private List<DynamicObject> rows() {
        List<DynamicObject> all = Arrays.asList(query());
        String entry = listEntry(getQueryBuilder().getEntityName());
        if (entry == null) {
            return all;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject head : all) {
            int count = head.getDynamicObjectCollection(entry).size();
            for (int i = 0; i < count; i++) {
                DynamicObject row = EntityStore.copy(head);
                DynamicObjectCollection only = row.getDynamicObjectCollection(entry);
                DynamicObject entryRow = only.get(i);
                only.clear();
                only.add(entryRow);
                for (Map.Entry<String, Object> e : entryRow.values().entrySet()) {
                    row.values().put(entry + "." + e.getKey(), e.getValue());
                }
                rows.add(row);
            }
            if (count == 0) {
                rows.add(head);
            }
        }
        return rows;
    }

    // The rows from index start, at most limit of them.
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = rows();
        int from = Math.max(0, Math.min(start, all.size()));
        int to = limit < 0 ? all.size() : (int) Math.min((long) from + limit, all.size());
        String entity = getQueryBuilder().getEntityName();
        return new DynamicObjectCollection(EntityStore.type(entity), null, all.subList(from, to));
    }

    public int getRealCount() {
        return rows().size();
    }
}
