// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.DataEntityState: run-time state of a DynamicObject; the
// stand-in keeps the paging of its entries (page size, row count, start row) by entry key.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements Serializable {

    private final Map<String, int[]> entryPages = new HashMap<>();

    private int[] page(String entryKey) {
        int[] p = entryPages.get(entryKey);
        if (p == null) {
            p = new int[3];
            entryPages.put(entryKey, p);
        }
        return p;
    }

    public int getEntryPageSize(String entryKey) {
        return page(entryKey)[0];
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        page(entryKey)[0] = pageSize;
    }

    public int getEntryRowCount(String entryKey) {
        return page(entryKey)[1];
    }

    public void setEntryRowCount(String entryKey, int rowCount) {
        page(entryKey)[1] = rowCount;
    }

    public int getEntryStartRowIndex(String entryKey) {
        return page(entryKey)[2];
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        page(entryKey)[2] = startRowIndex;
    }
}
