// Stand-in for the Cosmic platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: a sent message becomes a
// row of the store's "wf_msg_message" (title, content, tag, sender, sendtime, receivers) and a printed line.
package kd.bos.servicehelper.workflow;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    static final String MESSAGE = "wf_msg_message";

    public static Long sendMessage(MessageInfo info) {
        DynamicObject row = new DynamicObject(EntityStore.type(MESSAGE));
        row.set("title", text(info.getMessageTitle()));
        row.set("content", text(info.getMessageContent()));
        row.set("tag", text(info.getMessageTag()));
        row.set("sender", info.getSenderId());
        row.set("sendtime", info.getSendTime() == null ? new Date() : info.getSendTime());
        row.set("receivers", String.valueOf(info.getUserIds()));
        EntityStore.save(row);
        HostLog.print("message", "to users " + info.getUserIds() + ": " + text(info.getMessageTitle()) + " | "
                + text(info.getMessageContent()));
        return (Long) row.getPkValue();
    }

    private static String text(ILocaleString s) {
        return s == null ? null : s.getLocaleValue();
    }
}
