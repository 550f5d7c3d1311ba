// Stand-in for the Cosmic platform's kd.bos.form.field.FieldEdit: the editor of a field (its key is the field's key,
// unless setFieldKey says otherwise; setEntryKey when the field is in an entry).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.host.HostLog;

public class FieldEdit extends Control {

    private String fieldKey;
    private String entryKey;

    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setCaption(LocaleString caption) {
        HostLog.print("control", key + " caption " + caption);
    }

    public void setMustInput(boolean mustInput) {
        HostLog.print("control", key + (mustInput ? " must be input" : " may be empty"));
    }
}
