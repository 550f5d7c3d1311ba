// Stand-in for the Cosmic platform's kd.bos.form.field.DateEdit: a date field's editor.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.host.HostLog;

public class DateEdit extends FieldEdit {

    public void setMinDate(Date minDate) {
        HostLog.print("control", key + " min date " + (minDate == null ? null
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(minDate)));
    }
}
