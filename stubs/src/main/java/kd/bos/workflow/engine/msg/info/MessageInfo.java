// Stand-in for the Cosmic platform's kd.bos.workflow.engine.msg.info.MessageInfo: a message-centre message to users.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {

    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageTag;
    private List<Long> userIds = new ArrayList<>();
    private Long senderId;
    private Date sendTime;

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
}
