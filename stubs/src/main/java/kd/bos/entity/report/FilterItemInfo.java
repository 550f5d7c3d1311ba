// Stand-in for the Cosmic platform's kd.bos.entity.report.FilterItemInfo: one filter value of a report: the field, its
// value and how it compares (e.g. "=", "LIKE", "<>").
package kd.bos.entity.report;

public class FilterItemInfo {

    private final String propName;
    private final Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }
}
