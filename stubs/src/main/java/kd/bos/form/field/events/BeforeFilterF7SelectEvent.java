// Stand-in for the Cosmic platform's kd.bos.form.field.events.BeforeFilterF7SelectEvent: before the F7 of a list's filter
// field opens; listeners add filters and custom parameters for that F7.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters == null ? new ArrayList<QFilter>() : customQFilters;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
