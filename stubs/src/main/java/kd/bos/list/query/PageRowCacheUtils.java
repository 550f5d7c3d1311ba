// Stand-in for the Cosmic platform's kd.bos.list.query.PageRowCacheUtils: the cached page rows of a list control
// live in its view's page cache under keys starting with pageId + control key; clearing removes them.
package kd.bos.list.query;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;

public class PageRowCacheUtils {

    public static void clearPageRowcache(String pageId, String controlKey) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return;
        }
        IPageCache cache = view.getPageCache();
        String prefix = pageId + controlKey;
        for (String key : cache.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                cache.remove(key);
            }
        }
    }
}
