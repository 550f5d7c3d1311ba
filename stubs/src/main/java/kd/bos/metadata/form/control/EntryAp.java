// Stand-in for the Cosmic platform's kd.bos.metadata.form.control.EntryAp: the description of an entry grid; its items
// are the columns (EntryFieldAp), sent to the client as "columns".
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.container.ContainerAp;

public class EntryAp extends ContainerAp<EntryGrid> {

    public void setAutoRowHeight(boolean autoRowHeight) {
        props.put("autoRowHeight", autoRowHeight);
    }

    public void setOrderAndFilter(int orderAndFilter) {
        props.put("orderAndFilter", orderAndFilter);
    }

    public void setPageRow(int pageRow) {
        props.put("pageRow", pageRow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("columns", map.remove("items"));
        return map;
    }

    @Override
    protected EntryGrid createRuntimeControl() {
        return new EntryGrid();
    }
}
