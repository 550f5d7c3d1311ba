// Stand-in for the Cosmic platform's kd.bos.schedule.form.event.ClickEventArgs: a click on a task progress form's button.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public ClickEventArgs(Object source) {
        super(source);
    }
}
