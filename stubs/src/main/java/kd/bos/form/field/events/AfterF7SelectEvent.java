// Stand-in for the Cosmic platform's kd.bos.form.field.events.AfterF7SelectEvent: a value was picked in a basedata F7.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    private final Object inputValue;

    public AfterF7SelectEvent(Object source, Object inputValue) {
        super(source);
        this.inputValue = inputValue;
    }

    public Object getInputValue() {
        return inputValue;
    }
}
