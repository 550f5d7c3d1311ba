// Part of the stand-in for the Cosmic platform's entry grid (EntryGrid.getEntryData()): the rows the grid shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    /** the index after the last row shown (all rows are shown on one page) */
    public int getEndIndex() {
        return dataEntitys.length;
    }
}
