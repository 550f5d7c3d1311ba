// Stand-in for the Cosmic platform's kd.bos.form.operate.SetEntryBottom: moves the current row of an entry to the last place.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class SetEntryBottom extends EntryOperate {

    public SetEntryBottom(String entryKey, IFormView view) {
        setOperateKey("setentrybottom");
        setType("setentrybottom");
        setView(view);
        if (entryKey != null) {
            getParameter().put("entryId", entryKey);
        }
    }

    @Override
    protected void move() {
        model().move(entryKey(), currentRow(), model().getEntryRowCount(entryKey()) - 1);
    }
}
