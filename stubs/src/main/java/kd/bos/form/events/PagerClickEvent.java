// Stand-in for the Cosmic platform's kd.bos.form.events.PagerClickEvent: the user moved to another page of a list.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {

    public PagerClickEvent(Object source) {
        super(source);
    }
}
