package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 规则执行的公共服务：给体系管理员发消息
 */
public class RuleExecutionService {

    private static final RuleExecutionService INSTANCE = new RuleExecutionService();

    public static RuleExecutionService getInstance() {
        return INSTANCE;
    }

    /** 给体系管理员（epm_modelperm 中列出的用户）发消息，tags 为消息的标签 */
    public void sendMessage(Long modelId, List<String> tags, String title, String content) {
        List<Long> userIds = new ArrayList<>(4);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("modelpermentry.etype", "=", "bos_user"));
        for (DynamicObject row : QueryServiceHelper.query("epm_modelperm", "modelpermentry.eusers", filter.toArray())) {
            userIds.add(row.getLong("modelpermentry.eusers"));
        }
        MessageInfo info = new MessageInfo();
        info.setMessageTitle(new LocaleString(title));
        info.setMessageContent(new LocaleString(content));
        info.setMessageTag(new LocaleString(String.join(",", tags)));
        info.setUserIds(userIds);
        info.setSenderId(UserUtils.getUserId());
        info.setSendTime(new Date());
        MessageCenterServiceHelper.sendMessage(info);
    }
}
