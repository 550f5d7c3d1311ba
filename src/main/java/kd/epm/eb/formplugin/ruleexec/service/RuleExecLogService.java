package kd.epm.eb.formplugin.ruleexec.service;

import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;

/**
 * 规则方案的执行记录（eb_rulecaselog：体系 model、方案编码 casenumber、状态 status、消息 message、进度 progress、
 * 排队序号 queueorder）及其每条规则的明细（eb_rulecaselogdetaill：mainlog、规则编码 bizrule、序号 seq、状态 status、
 * 实际执行范围 execrange、明细日志 detail）
 */
public class RuleExecLogService {

    private static final String LOG = "eb_rulecaselog";
    private static final String DETAIL = "eb_rulecaselogdetaill";

    private static final RuleExecLogService INSTANCE = new RuleExecLogService();

    public static RuleExecLogService getInstance() {
        return INSTANCE;
    }

    /** 定时任务的执行记录，状态为定时任务执行中 */
    public Long createCronJonLog(Long modelId, String caseNumber) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("model", modelId);
        log.set("casenumber", caseNumber);
        log.set("status", ExecuteStatusEnum.TASKRUNNING.getIndex());
        log.set("progress", "0%");
        log.set("creator", UserUtils.getUserId());
        log.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }

    public void updateExecStatus(Long taskLogId, String progress, String status, String message) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(taskLogId, LOG);
        log.set("status", status);
        if (progress != null) {
            log.set("progress", progress);
        }
        if (message != null) {
            log.set("message", message);
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    public void updateExecLogProgress(Long taskLogId, String progress) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(taskLogId, LOG);
        log.set("progress", progress);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    public void updateTaskLogOrder(Long taskLogId, int order) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(taskLogId, LOG);
        log.set("queueorder", order);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** 等待中的执行记录按创建时间重新排队（1 起） */
    public void updateTaskLogOrderInQueue() {
        DynamicObject[] waiting = BusinessDataServiceHelper.load(LOG, "id,queueorder,createtime",
                new QFilter("status", "=", ExecuteStatusEnum.WAITING.getIndex()).toArray(), "createtime");
        for (int i = 0; i < waiting.length; i++) {
            waiting[i].set("queueorder", i + 1);
        }
        SaveServiceHelper.save(waiting);
    }

    /** 规则的执行明细，状态为执行中 */
    public Long createDetailLog(Long taskLogId, RuleRow ruleRow, int index, String detail) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DETAIL);
        row.set("mainlog", taskLogId);
        row.set("bizrule", ruleRow.getRuleDto().getNumber());
        row.set("seq", index);
        row.set("status", DetailRuleExecStatusEnum.EXEC_ING.getCode());
        row.set("detail", detail);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }

    public void updateDetailLogStatus(Long detailLogId, DetailRuleExecStatusEnum status, String detail) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(detailLogId, DETAIL);
        row.set("status", status.getCode());
        row.set("detail", detail);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** 记下规则的实际执行范围 */
    public void updateDetailLogStatus(Long detailLogId, Map<String, Set<String>> execRange) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(detailLogId, DETAIL);
        row.set("execrange", JSON.toJSONString(execRange));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
