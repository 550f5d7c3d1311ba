// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.ListSelectedRowCollection: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] ids = new Object[size()];
        for (int i = 0; i < size(); i++) {
            ids[i] = get(i).getPrimaryKeyValue();
        }
        return ids;
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] ids = new Object[size()];
        for (int i = 0; i < size(); i++) {
            ids[i] = get(i).getEntryPrimaryKeyValue();
        }
        return ids;
    }
}
