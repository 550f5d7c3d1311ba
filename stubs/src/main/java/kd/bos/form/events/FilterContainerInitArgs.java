// Stand-in for the Cosmic platform's kd.bos.form.events.FilterContainerInitArgs: a list's filter panel is built; plug-ins
// adjust its common and scheme filter columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
