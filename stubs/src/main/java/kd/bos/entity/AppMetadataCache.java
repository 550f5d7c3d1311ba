// Stand-in for the Cosmic platform's kd.bos.entity.AppMetadataCache: applications are the stored rows of entity
// "bos_devportal_bizapp" (id, number, name, homeid, appid); an application not stored there is known by its number
// alone (its id is its number, no home page).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.store.EntityStore;

public class AppMetadataCache {

    private static final String APP_ENTITY = "bos_devportal_bizapp";

    /** The application with this number (or id). */
    public static AppInfo getAppInfo(String numberOrId) {
        if (numberOrId == null) {
            return null;
        }
        AppInfo app = new AppInfo();
        DynamicObject row = find(numberOrId);
        if (row == null) {
            app.setId(numberOrId);
            app.setNumber(numberOrId);
            app.setName(new LocaleString(numberOrId));
            return app;
        }
        app.setId(row.getString("id"));
        app.setNumber(row.getString("number"));
        app.setName(new LocaleString(row.getString("name")));
        app.setHomeId(row.getString("homeid"));
        app.setAppId(row.getString("appid"));
        return app;
    }

    public static String getAppNumberById(String appId) {
        AppInfo app = getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }

    private static DynamicObject find(String numberOrId) {
        for (DynamicObject row : EntityStore.rows(APP_ENTITY)) {
            if (numberOrId.equals(row.getString("number")) || numberOrId.equals(row.getString("id"))) {
                return row;
            }
        }
        return null;
    }
}
