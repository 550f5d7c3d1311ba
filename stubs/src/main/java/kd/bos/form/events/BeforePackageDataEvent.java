// Stand-in for the Cosmic platform's kd.bos.form.events.BeforePackageDataEvent: a list is about to pack the rows of
// a page for display.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforePackageDataEvent extends EventObject {

    public BeforePackageDataEvent(Object source) {
        super(source);
    }
}
