// Stand-in for the Cosmic platform's kd.bos.mvc.SessionManager: the open views of the session, by page id.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();
    private static int pageSeq;

    private final Map<String, IFormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public static synchronized String newPageId() {
        return "page" + (++pageSeq);
    }

    public synchronized void register(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public synchronized IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    // Forgets every view (a new Host run).
    public synchronized void clear() {
        views.clear();
        pageSeq = 0;
    }
}
