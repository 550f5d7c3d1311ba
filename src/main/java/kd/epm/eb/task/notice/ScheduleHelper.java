package kd.epm.eb.task.notice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.enums.adminmode.RemindEnum;

/**
 * 公告通知的执行计划（eb_mnt_executeplan）与平台的调度计划（sch_schedule）：即时公告当即推送，定时公告建调度计划，
 * 在开始时间（减去提前提醒）推送。
 */
public class ScheduleHelper {

    private static final Log log = LogFactory.getLog(ScheduleHelper.class);

    /**
     * 按公告内容（eb_announcement_content）建执行计划；planId 不为空时重用该执行计划（重新执行）。
     *
     * @param adminMode 体系是否随计划进入管理员模式（即时公告当即进入）
     */
    public static void createNotice(DynamicObject content, long contentId, String appId, boolean adminMode,
                                    PurposeTypeEnum purpose, Long planId) {
        DynamicObject plan = planId != null && planId != 0L ? BusinessDataServiceHelper.loadSingle(planId, "eb_mnt_executeplan") : null;
        if (plan == null) {
            plan = BusinessDataServiceHelper.newDynamicObject("eb_mnt_executeplan");
        }
        Object model = content.get("model");
        plan.set("model", model);
        plan.set("mntscheme", content.get("mntscheme"));
        plan.set("announcementcontent", contentId);
        plan.set("purpose", purpose.getValue());
        boolean instant = Boolean.TRUE.equals(content.get("instantpush"));
        if (instant) {
            if (Boolean.TRUE.equals(content.get("pushmessagecenter"))) {
                sendMessage(content);
            }
            if (adminMode) {
                DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(model, "epm_model");
                modelObj.set("currentmode", CurrentModeEnum.ADMIN.getIndex());
                SaveServiceHelper.save(new DynamicObject[]{modelObj});
            }
            plan.set("status", PlanStatusEnum.END.getIndex());
        } else {
            Date start = (Date) content.get("starttime");
            Object remind = content.get("remind");
            long ahead = RemindEnum.getRemindEnumByIndex(remind == null ? null : remind.toString()).getMillis();
            DynamicObject schedule = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
            schedule.set("number", "eb_notice_" + contentId);
            schedule.set("name", content.get("title"));
            schedule.set("appid", appId);
            schedule.set("starttime", new Date(start.getTime() - ahead));
            schedule.set("endtime", content.get("endtime"));
            schedule.set("status", "1");
            Object[] saved = SaveServiceHelper.save(new DynamicObject[]{schedule});
            plan.getDynamicObjectCollection("job_entry").addNew().set("plan", saved[0]);
            plan.set("status", PlanStatusEnum.WAIT.getIndex());
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        log.info("notice plan " + plan.getPkValue() + " status " + plan.getString("status"));
    }

    /** 保存调度计划（启用 "1"、停用 "0"） */
    public static void updatePlan(DynamicObject[] schedules) {
        SaveServiceHelper.save(schedules);
    }

    /** 公告推送到消息中心，发给所有用户 */
    private static void sendMessage(DynamicObject content) {
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", null)) {
            userIds.add(user.getLong("id"));
        }
        MessageInfo info = new MessageInfo();
        info.setMessageTitle(new LocaleString(String.valueOf(content.get("title"))));
        info.setMessageContent(new LocaleString(content.getString("content")));
        info.setUserIds(userIds);
        info.setSenderId(content.getLong("createrfield"));
        info.setSendTime(TimeServiceHelper.now());
        MessageCenterServiceHelper.sendMessage(info);
    }
}
