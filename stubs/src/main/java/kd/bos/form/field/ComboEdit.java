// Stand-in for the Cosmic platform's kd.bos.form.field.ComboEdit: a combo field's editor; the items set on it are what
// the user can pick.
package kd.bos.form.field;

import java.util.List;

import kd.bos.host.HostLog;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        HostLog.print("combo", key + " items " + items);
    }

    public void setComboInputable(boolean inputable) {
        HostLog.print("combo", key + (inputable ? " accepts typed values" : " accepts listed values only"));
    }
}
