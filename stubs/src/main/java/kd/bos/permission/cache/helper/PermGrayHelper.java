// Stand-in for the Cosmic platform's kd.bos.permission.cache.helper.PermGrayHelper: the apps and forms of gray (trial)
// releases. The forms of a gray group are the store's "bos_gray_form" rows (appgroup, formnumber, name, appnumber).
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.orm.store.EntityStore;

public class PermGrayHelper {

    /** The app with this id when it is in a gray group, else null. */
    public static AppInfo findGrayAppInfoById(String appId) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            return null;
        }
        String appNumber = app.getAppId() != null ? app.getAppId() : app.getNumber();
        return GrayStrategy.getAppGroup(appNumber) == null ? null : app;
    }

    public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
        List<FormConfig> configs = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows("bos_gray_form")) {
            if (appGroup.equals(row.getString("appgroup"))) {
                FormConfig fc = FormMetadataCache.getFormConfig(row.getString("formnumber"));
                fc.setCaption(new LocaleString(row.getString("name")));
                fc.setAppId(row.getString("appnumber"));
                configs.add(fc);
            }
        }
        return configs;
    }
}
