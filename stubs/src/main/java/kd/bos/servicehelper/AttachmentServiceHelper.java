// Stand-in for the Cosmic platform's kd.bos.servicehelper.AttachmentServiceHelper: a bill's attachments are the store's
// "bos_attachment" rows (entitynum, interid = the bill's id, uid, name, url).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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

    /** Saves each attachment (uid, name, url, ...) as a bos_attachment row of the bill billPkId of entity formId. */
    public static void upload(String formId, Object billPkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> a : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
            a.forEach(row::set);
            row.set("entitynum", formId);
            row.set("interid", billPkId);
            row.set("attachkey", attachKey);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }
}
