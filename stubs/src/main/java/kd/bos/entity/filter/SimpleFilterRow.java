// Stand-in for the Cosmic platform's kd.bos.entity.filter.SimpleFilterRow: one row of a filter grid: field, comparison
// (a QFilter operator: =, !=, >, >=, <, <=, like, in, not in, is null, is not null) and value.
package kd.bos.entity.filter;

public class SimpleFilterRow {

    private final String fieldName;
    private final String compareType;
    private final Object value;

    public SimpleFilterRow(String fieldName, String compareType, Object value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object getValue() {
        return value;
    }
}
