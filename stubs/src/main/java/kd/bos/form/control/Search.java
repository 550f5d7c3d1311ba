// Stand-in for the Cosmic platform's kd.bos.form.control.Search: a search box; keeps the text last searched and
// fires its enter listeners (fireSearch).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private String searchKey;
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public String getSearchKey() {
        return searchKey;
    }

    /** Host "search:KEY=TEXT": the user types the text and presses enter. */
    public void fireSearch(String text) {
        searchKey = text;
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }
}
