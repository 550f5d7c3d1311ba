// Stand-in for the Cosmic platform's kd.bos.form.control.TreeEntryGrid: an entry grid shown as a tree of rows.
package kd.bos.form.control;

import kd.bos.host.HostLog;

public class TreeEntryGrid extends EntryGrid {

    public void expandOne(int row) {
        HostLog.print("grid", key + " expanded row " + row);
    }
}
