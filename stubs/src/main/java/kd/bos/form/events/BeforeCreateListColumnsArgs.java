// Stand-in for the Cosmic platform's kd.bos.form.events.BeforeCreateListColumnsArgs: a list's columns are built;
// plug-ins add, remove or hide columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private List<IListColumn> listColumns = new ArrayList<>();

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }
}
