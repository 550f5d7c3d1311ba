// Stand-in for the Cosmic platform's kd.bos.form.control.events.EntryGridBindDataListener: listens to an entry grid's binding.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent e);
}
