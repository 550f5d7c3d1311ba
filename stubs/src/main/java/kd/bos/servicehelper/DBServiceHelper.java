// Stand-in for the Cosmic platform's kd.bos.servicehelper.DBServiceHelper: only what this product's plug-ins call.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }
}
