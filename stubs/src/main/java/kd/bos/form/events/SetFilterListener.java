// Stand-in for the Cosmic platform's kd.bos.form.events.SetFilterListener: listens to a list's SetFilterEvent.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
