// Stand-in for the Cosmic platform's filter panel context (kd.bos.filter): the filters the list was opened with.
package kd.bos.filter;

import kd.bos.entity.filter.ControlFilters;

public class FilterContext {

    private final ControlFilters controlFilters;

    public FilterContext(ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
