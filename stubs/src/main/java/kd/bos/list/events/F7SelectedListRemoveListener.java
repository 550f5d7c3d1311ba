// Stand-in for the Cosmic platform's kd.bos.list.events.F7SelectedListRemoveListener: hears removals from an F7's
// selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void RemoveClick(F7SelectedListRemoveEvent evt);
}
