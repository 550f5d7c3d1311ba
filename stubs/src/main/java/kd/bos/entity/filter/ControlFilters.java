// Stand-in for the Cosmic platform's kd.bos.entity.filter.ControlFilters: filter values set on a list by whoever opened
// it, by field name.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, new ArrayList<>(values));
    }

    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }
}
