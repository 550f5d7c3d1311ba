// Stand-in for the Cosmic platform's kd.bos.portal.util.OpenPageUtils: opens an app in the main page as a new tab whose
// page id is the app number followed by the main page's id; the form shown is the one asked for, else the app's home
// page (custom param "appmainnumber", else the app's home form from the store's "bos_formmeta").
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.store.EntityStore;

public class OpenPageUtils {

    public static void openApp(String appNumber, String formId, Map<String, Object> params, IFormView view) {
        openApp(appNumber, formId, params, view, null);
    }

    public static void openApp(String appNumber, String formId, Map<String, Object> params, IFormView view,
            String appName) {
        IFormView main = view.getMainView() != null ? view.getMainView() : view;
        String pageId = appNumber + main.getPageId();
        Map<String, Object> custom = params == null ? new HashMap<>() : new HashMap<>(params);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId != null ? formId : homeForm(appNumber, custom));
        fsp.setPageId(pageId);
        fsp.setAppId(appNumber);
        fsp.setCaption(appName != null ? appName : (String) custom.get("appname"));
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParams(custom);
        main.showForm(fsp);
        if (main != view) {
            view.sendFormAction(main);
        }
    }

    private static String homeForm(String appNumber, Map<String, Object> custom) {
        Object number = custom.get("appmainnumber");
        if (number != null) {
            return number.toString();
        }
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        DynamicObject page = app == null ? null : EntityStore.find("bos_formmeta", app.getHomeId());
        return page != null ? page.getString("number") : appNumber;
    }
}
