package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

/**
 * 报表审批单（eb_approvebill）的审批信息：下一步审批人，报表流程上显示的审批单与审批人
 */
public class ApproveUtils {

    private static final ApproveUtils INSTANCE = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return INSTANCE;
    }

    /** 审批单 id 到它待处理的工作流任务的参与人（逗号分隔）；没有待处理任务的审批单不在其中 */
    public Map<String, String> getNextAuditor(List<String> approveBillIds) {
        Map<String, String> auditors = new HashMap<>(16);
        Map<String, List<BizProcessStatus>> statuses = WorkflowServiceHelper
                .getBizProcessStatus(approveBillIds.toArray(new String[0]));
        for (Map.Entry<String, List<BizProcessStatus>> entry : statuses.entrySet()) {
            StringJoiner names = new StringJoiner(",");
            for (BizProcessStatus status : entry.getValue()) {
                if (status.getParticipantName() != null) {
                    names.add(status.getParticipantName());
                }
            }
            if (names.length() > 0) {
                auditors.put(entry.getKey(), names.toString());
            }
        }
        return auditors;
    }

    /**
     * 报表流程行上填入所关联审批单的编号（approvedesc）与下一步审批人（auditor）
     *
     * @param processTemplateMap 流程 id 到模板 id
     * @param approveBillIds 这些流程关联的审批单 id
     */
    public void updateProcessDynamics(List<DynamicObject> processDynamics, Map<Long, Long> processTemplateMap,
                                      Set<Long> approveBillIds) {
        Set<Long> linkedBills = new HashSet<>(approveBillIds);
        linkedBills.remove(0L);
        if (processDynamics == null || processDynamics.isEmpty() || linkedBills.isEmpty()) {
            return;
        }
        Map<Long, String> billNos = new HashMap<>(16);
        List<String> billIds = new ArrayList<>(approveBillIds.size());
        for (DynamicObject bill : QueryServiceHelper.query("eb_approvebill", "id,billno",
                new QFilter[]{new QFilter("id", "in", linkedBills)})) {
            billNos.put(bill.getLong("id"), bill.getString("billno"));
            billIds.add(bill.getString("id"));
        }
        Map<String, String> auditors = getNextAuditor(billIds);
        for (DynamicObject process : processDynamics) {
            long billId = process.getLong("approvebill");
            if (billNos.containsKey(billId)) {
                process.set("approvedesc", billNos.get(billId));
                process.set("auditor", auditors.get(String.valueOf(billId)));
            }
        }
    }
}
