package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务拆解（eb_taskdecompose：任务 task、组织 org、执行人 executors）及其审批单（eb_approvebill：拆解 decompose、执行人 executor）。
 * 任务与组织以“任务id_组织id”标识。
 */
public class TaskDecomposeService {

    private static final TaskDecomposeService INSTANCE = new TaskDecomposeService();

    public static TaskDecomposeService getInstance() {
        return INSTANCE;
    }

    /** 任务与组织（“任务id_组织id”）的任务拆解id */
    public List<Long> queryDecomposeByTaskAndOrg(Set<String> taskOrgSet) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : loadByTaskAndOrg("eb_taskdecompose", taskOrgSet)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 任务拆解的执行人中的原执行人换为新执行人 */
    public void updateDecompose(Set<Long> oldExecutors, Long executorId, List<Long> decomposeIds) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("eb_taskdecompose", "id,executors",
                new QFilter[]{new QFilter("id", "in", decomposeIds)});
        replaceExecutors(rows, oldExecutors, executorId);
    }

    /** 任务拆解的审批单：执行人为原执行人的换为新执行人 */
    public void updateApproveBill(List<Long> decomposeIds, Long executorId, Set<Long> oldExecutors) {
        QFilter filter = new QFilter("decompose", "in", decomposeIds).and(new QFilter("executor", "in", oldExecutors));
        DynamicObject[] bills = BusinessDataServiceHelper.load("eb_approvebill", "id,executor", filter.toArray());
        for (DynamicObject bill : bills) {
            bill.set("executor", executorId);
        }
        SaveServiceHelper.save(bills);
    }

    /** 实体中任务与组织在集合中的行 */
    static List<DynamicObject> loadByTaskAndOrg(String entity, Set<String> taskOrgSet) {
        Set<Long> taskIds = new HashSet<>();
        Set<Long> orgIds = new HashSet<>();
        for (String taskOrg : taskOrgSet) {
            String[] ids = taskOrg.split("_");
            taskIds.add(Long.valueOf(ids[0]));
            orgIds.add(Long.valueOf(ids[1]));
        }
        QFilter filter = new QFilter("task.id", "in", taskIds).and(new QFilter("org.id", "in", orgIds));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id,task,org,executors", filter.toArray())) {
            if (taskOrgSet.contains(row.getLong("task.id") + "_" + row.getLong("org.id"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** 多选执行人（executors）中有原执行人的行：去掉原执行人，加上新执行人，保存 */
    static void replaceExecutors(DynamicObject[] rows, Collection<Long> oldExecutors, Long executorId) {
        List<DynamicObject> changed = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObjectCollection executors = row.getDynamicObjectCollection("executors");
            Set<Long> ids = new HashSet<>();
            for (DynamicObject executor : executors) {
                ids.add(executor.getLong("fbasedataid_id"));
            }
            if (ids.removeAll(oldExecutors)) {
                ids.add(executorId);
                executors.clear();
                for (Long id : ids) {
                    executors.addNew().set("fbasedataid_id", id);
                }
                changed.add(row);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
