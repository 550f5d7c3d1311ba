// Stands in for the Shrek OLAP cube server: one cell of a query result, its member per queried dimension and value.
package kd.epm.shrek.stub;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Cell {

    private final Map<String, String> members;
    private final Object value;

    public Cell(Map<String, String> members, Object value) {
        this.members = Collections.unmodifiableMap(new LinkedHashMap<>(members));
        this.value = value;
    }

    /** Dimension number to member number. */
    public Map<String, String> getMembers() {
        return members;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return members + "=" + value;
    }
}
