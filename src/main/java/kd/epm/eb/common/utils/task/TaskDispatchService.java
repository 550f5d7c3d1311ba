package kd.epm.eb.common.utils.task;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任务下发（eb_taskdispatch：任务 task、组织 org、执行人 executors），任务与组织以“任务id_组织id”标识。
 */
public class TaskDispatchService {

    private static final TaskDispatchService INSTANCE = new TaskDispatchService();

    public static TaskDispatchService getInstance() {
        return INSTANCE;
    }

    /** 任务与组织的下发记录中，原执行人换为新执行人 */
    public void updateTaskDispatchExecutors(Set<Long> oldExecutors, Long executorId, Set<String> taskOrgSet) {
        List<DynamicObject> rows = TaskDecomposeService.loadByTaskAndOrg("eb_taskdispatch", taskOrgSet);
        TaskDecomposeService.replaceExecutors(rows.toArray(new DynamicObject[0]), oldExecutors, executorId);
    }
}
