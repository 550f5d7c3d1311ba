// Stand-in for the Cosmic platform's kd.bos.form.operate.MoveEntryDown: moves the current row of an entry one place down.
package kd.bos.form.operate;

public class MoveEntryDown extends EntryOperate {

    public MoveEntryDown() {
        setOperateKey("moveentrydown");
        setType("moveentrydown");
    }

    @Override
    protected void move() {
        model().moveEntryRowDown(entryKey(), currentRow());
    }
}
