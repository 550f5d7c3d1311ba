// Stand-in for the Cosmic platform's kd.bos.filter.FilterColumn: a field offered in a list's filter panel.
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
