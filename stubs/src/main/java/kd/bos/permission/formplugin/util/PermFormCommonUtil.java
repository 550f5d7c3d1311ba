// Stand-in for the Cosmic platform's kd.bos.permission.formplugin.util.PermFormCommonUtil. Read from the store: apps
// "bos_devportal_bizapp" (id, masterid = the app an extension app extends), forms "bos_formmeta" (number, name) and the
// functional entity black list "perm_entityctrl" (entitynum, bizappid, stdform = managed through a common form).
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class PermFormCommonUtil {

    /** The ids of the apps extending this app (a new list). */
    public static List<String> getAllExtAppId(String appId) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows("bos_devportal_bizapp")) {
            if (appId.equals(row.getString("masterid"))) {
                ids.add(row.getString("id"));
            }
        }
        return ids;
    }

    /** The app's entities whose permissions are managed through a common form, so not shown on their own. */
    public static List<String> getFormNumsByAppFromStdBlackList(String appId) {
        List<String> nums = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows("perm_entityctrl")) {
            if (appId.equals(row.getString("bizappid")) && row.getBoolean("stdform")) {
                nums.add(row.getString("entitynum"));
            }
        }
        return nums;
    }

    public static String getRuntimeFormName(String formNum) {
        for (DynamicObject row : EntityStore.rows("bos_formmeta")) {
            if (formNum.equals(row.getString("number"))) {
                return row.getString("name");
            }
        }
        return formNum;
    }
}
