// Stand-in for the Cosmic platform's kd.bos.form.field.DateTimeEdit: a date-time field's editor; may be the start of a
// range whose end is another field (setIsStartDate, setRelatedDate).
package kd.bos.form.field;

import kd.bos.host.HostLog;

public class DateTimeEdit extends DateEdit {

    public void setIsStartDate(boolean isStartDate) {
        HostLog.print("control", key + (isStartDate ? " is a range start" : " is a range end"));
    }

    public void setRelatedDate(String relatedDate) {
        HostLog.print("control", key + " related to " + relatedDate);
    }
}
