// Stand-in for the Cosmic platform's kd.bos.form.operate.SetEntryTop: moves the current row of an entry to the first place.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class SetEntryTop extends EntryOperate {

    public SetEntryTop(String entryKey, IFormView view) {
        setOperateKey("setentrytop");
        setType("setentrytop");
        setView(view);
        if (entryKey != null) {
            getParameter().put("entryId", entryKey);
        }
    }

    @Override
    protected void move() {
        model().move(entryKey(), currentRow(), 0);
    }
}
