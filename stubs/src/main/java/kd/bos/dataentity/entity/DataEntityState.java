// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.DataEntityState: run-time state of a DynamicObject. The
// stand-in's entries are not paged: the paging a control sets on them is not kept.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {

    public void setEntryPageSize(String entryKey, int pageSize) {
    }

    public void setEntryRowCount(String entryKey, int rowCount) {
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
    }
}
