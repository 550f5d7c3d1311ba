// Stand-in for the Cosmic platform's kd.bos.form.operate.MoveEntryUp: moves the current row of an entry one place up.
package kd.bos.form.operate;

public class MoveEntryUp extends EntryOperate {

    public MoveEntryUp() {
        setOperateKey("moveentryup");
        setType("moveentryup");
    }

    @Override
    protected void move() {
        model().moveEntryRowUp(entryKey(), currentRow());
    }
}
