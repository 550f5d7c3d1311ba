// Stand-in for the Cosmic platform's kd.bos.framework.gray.GrayStrategy: gray (trial) releases of apps. An app's gray
// group is in the store's "bos_gray_app" rows (appnumber, appgroup); the groups a user works in are "bos_gray_user"
// rows (user, appnumber, appgroup). No rows: no gray release.
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class GrayStrategy {

    /** App number to gray group, for the user. */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        Map<String, String> groups = new HashMap<>();
        for (DynamicObject row : EntityStore.rows("bos_gray_user")) {
            if (userId != null && userId.equals(row.getString("user"))) {
                groups.put(row.getString("appnumber"), row.getString("appgroup"));
            }
        }
        return groups;
    }

    public static String getAppGroup(String appNumber) {
        for (DynamicObject row : EntityStore.rows("bos_gray_app")) {
            if (appNumber.equals(row.getString("appnumber"))) {
                return row.getString("appgroup");
            }
        }
        return null;
    }
}
