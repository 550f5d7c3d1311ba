// Stand-in for the Cosmic platform's kd.bos.form.control.events.SearchEnterListener: listens to a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
