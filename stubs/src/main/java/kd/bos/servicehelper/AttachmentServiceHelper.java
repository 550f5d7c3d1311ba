// Stand-in for the Cosmic platform's kd.bos.servicehelper.AttachmentServiceHelper: a bill's attachments are the store's
// "bos_attachment" rows (entitynum, interid = the bill's id, uid, name, url).
package kd.bos.servicehelper;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

public class AttachmentServiceHelper {

    static final String ATTACHMENT = "bos_attachment";

    /** Removes the attachment uid of the bill billPkId of entity entityNum. */
    public static void remove(String entityNum, Object billPkId, Object uid) {
        for (DynamicObject row : new ArrayList<>(EntityStore.rows(ATTACHMENT))) {
            if (entityNum.equals(row.getString("entitynum")) && EntityStore.sameId(row.get("interid"), billPkId)
                    && String.valueOf(uid).equals(row.getString("uid"))) {
                EntityStore.delete(ATTACHMENT, row.getPkValue());
                HostLog.print("deleted", ATTACHMENT + " " + row.getPkValue());
            }
        }
    }
}
