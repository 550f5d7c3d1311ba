// Stand-in for the Cosmic platform's kd.bos.entity.filter.FilterCondition: the rows of a filter grid (all must hold).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private final List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
