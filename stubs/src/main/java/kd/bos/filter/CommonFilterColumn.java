// Stand-in for the Cosmic platform's kd.bos.filter.CommonFilterColumn: a filter-panel field the user picks values of
// (combo items) with a default value.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private final FilterContext context;
    private List<ComboItem> comboItems = new ArrayList<>();
    private String defaultValue;

    public CommonFilterColumn(String fieldName, FilterContext context) {
        super(fieldName);
        this.context = context;
    }

    public FilterContext getContext() {
        return context;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
