// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.ListSelectedRow: a selected row of a list (its id, its
// entry row's id when the list shows entry rows, number, name and the row's values).
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String number;
    private String name;
    private final Map<String, Object> dataMap = new LinkedHashMap<>();

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    // The id of the entry row, when the list shows entry rows (else null).
    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
