// Stand-in for the Cosmic platform's kd.bos.entity.report.FilterInfo: a report's filter: the values of its filter panel
// fields, and the filters set on the column heads.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.store.RowFilter;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    public Object getValue(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item.getValue();
            }
        }
        return null;
    }

    public String getString(String propName) {
        Object v = RowFilter.plain(getValue(propName));
        return v == null ? null : v.toString();
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }
}
