package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 映射单据体新增一行时事件（行号为新行的索引）
 */
public class EntryNewRowEvent extends PCPageEvent {

    private final int rowIndex;

    public EntryNewRowEvent(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
