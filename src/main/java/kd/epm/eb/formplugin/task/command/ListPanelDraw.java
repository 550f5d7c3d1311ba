package kd.epm.eb.formplugin.task.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 任务中心的任务列表：一个任务清单下各任务在各组织的报表（任务流程 eb_taskprocess）
 */
public class ListPanelDraw {

    private final Long modelId;
    private final Long taskListId;

    /**
     * @param role       当前用户在任务中的角色
     * @param taskListId 任务清单 id
     */
    public ListPanelDraw(Long modelId, String role, String taskListId, String taskId, Long orgId, String searchText,
                         IFormView view, boolean isTaskCenter) {
        this.modelId = modelId;
        this.taskListId = IDUtils.toLong(taskListId);
    }

    /**
     * 任务清单下给定组织的任务流程：每行 taskid、orgid、template
     *
     * @param taskId 只取这个任务的；0 为清单下所有任务
     */
    public List<Map<String, Object>> getTaskProcessList(Collection<Long> orgIds, Long taskId) {
        QFilter filter = new QFilter("task.tasklist", "=", taskListId);
        filter.and("task.model", "=", modelId);
        filter.and("org", "in", orgIds);
        if (!IDUtils.isEmptyLong(taskId)) {
            filter.and("task", "=", taskId);
        }
        List<Map<String, Object>> rows = new ArrayList<>(16);
        for (DynamicObject process : QueryServiceHelper.query("eb_taskprocess", "task,org,template", filter.toArray())) {
            Map<String, Object> row = new HashMap<>(4);
            row.put("taskid", process.getLong("task"));
            row.put("orgid", process.getLong("org"));
            row.put("template", process.getLong("template"));
            rows.add(row);
        }
        return rows;
    }
}
