// Stand-in for the Cosmic platform's kd.bos.form.events.FilterContainerSearchClickArgs: the user searched with a list's
// filter panel. Filter values: "customfilter" -> list of {"FieldName": [..], "Value": [..]} maps.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.list.ListFilterParameter;

public class FilterContainerSearchClickArgs extends EventObject {

    private final SearchClickEvent searchClickEvent;
    private final ListFilterParameter filterParameter;
    private final Map<String, Object> filterValues;
    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, ListFilterParameter filterParameter,
            Map<String, Object> filterValues, Map<String, List<Object>> currentCommonFilter) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
        this.filterParameter = filterParameter;
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    @SuppressWarnings("unchecked")
    public Object getFilterValue(String fieldName) {
        Object custom = filterValues.get("customfilter");
        if (custom instanceof List) {
            for (Object o : (List<Object>) custom) {
                Map<String, List<Object>> f = (Map<String, List<Object>>) o;
                List<Object> names = f.get("FieldName");
                List<Object> values = f.get("Value");
                if (names != null && names.contains(fieldName) && values != null && !values.isEmpty()) {
                    return values.get(0);
                }
            }
        }
        return null;
    }
}
