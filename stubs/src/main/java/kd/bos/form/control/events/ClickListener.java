// Stand-in for the Cosmic platform's kd.bos.form.control.events.ClickListener: listens to a control's clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
