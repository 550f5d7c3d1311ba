// Stand-in for the Cosmic platform's kd.bos.servicehelper.runmode.RunModeServiceHelper: the entities an app hides in the
// current run mode are the store's "bos_runmode_blacklist" rows (appnumber, entitynum).
package kd.bos.servicehelper.runmode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class RunModeServiceHelper {

    /** The hidden entity numbers of the app as a quoted SQL list ('a','b'); "" when none. */
    public static String getEntityNumFromBlacklist(String appNumber) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : EntityStore.rows("bos_runmode_blacklist")) {
            if (appNumber != null && appNumber.equals(row.getString("appnumber"))) {
                sb.append(sb.length() == 0 ? "" : ",").append('\'')
                        .append(row.getString("entitynum").replace("'", "''")).append('\'');
            }
        }
        return sb.toString();
    }
}
