// Stand-in for the Cosmic platform's kd.bos.servicehelper.workflow.WorkflowServiceHelper: workflow tasks are the store's
// "wf_task" rows: id, name (node), businesskey (the bill's id), processstatus ("1" waiting), participant (bos_user).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.store.RowFilter;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;

public class WorkflowServiceHelper {

    static final String TASK = "wf_task";

    public static TaskEntityImpl findTaskById(Long taskId) {
        DynamicObject row = EntityStore.find(TASK, taskId);
        return row == null ? null : new TaskEntityImpl(EntityStore.copy(row));
    }

    /** For each business key that has tasks, the status of each of its tasks. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        List<String> keys = Arrays.asList(businessKeys);
        Map<String, List<BizProcessStatus>> result = new LinkedHashMap<>();
        for (DynamicObject task : EntityStore.rows(TASK)) {
            String key = task.getString("businesskey");
            if (!keys.contains(key)) {
                continue;
            }
            Object participant = RowFilter.value(task, "participant.name");
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(new BizProcessStatus(
                    task.getString("processstatus"), participant instanceof ILocaleString
                    ? ((ILocaleString) participant).getLocaleValue() : participant == null ? null : participant.toString()));
        }
        return result;
    }
}
