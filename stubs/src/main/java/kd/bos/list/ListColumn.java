// Stand-in for the Cosmic platform's kd.bos.list.ListColumn: a column of a list (also a control of the list form, by
// its key, which is the list field's key); visibility is a bit mask of where it shows (0 = nowhere).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.host.HostLog;

public class ListColumn extends Control implements IListColumn {

    @Override
    public String getListFieldKey() {
        return key;
    }

    @Override
    public void setCaption(LocaleString caption) {
        HostLog.print("list", "column " + key + " caption " + caption);
    }

    @Override
    public void setVisible(int visible) {
        HostLog.print("list", "column " + key + (visible == 0 ? " hidden" : " shown"));
    }
}
