package kd.epm.eb.formplugin.task.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 任务执行（报表编制、提交）的公共校验：报表流程的审批单、任务是否已禁用。
 */
public class BgTaskExecuteHelper {

    private BgTaskExecuteHelper() {
    }

    /** 报表流程（eb_reportprocess）关联的审批单（eb_approvebill）个数：0 没有，1 有 */
    public static int isExistApproveBill(Long rptProcessId) {
        if (IDUtils.isEmptyLong(rptProcessId)) {
            return 0;
        }
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "approvebill",
                new QFilter[]{new QFilter("id", "=", rptProcessId)});
        long approveBillId = process == null ? 0L : process.getLong("approvebill");
        return approveBillId != 0L && QueryServiceHelper.exists("eb_approvebill", approveBillId) ? 1 : 0;
    }

    /** 已禁用的任务（eb_task）名称，逗号分隔；都可用时为空串 */
    public static String isTaskClosed(Collection<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return "";
        }
        QFilter filter = new QFilter("id", "in", taskIds).and(new QFilter("enable", "=", "0"));
        List<String> names = new ArrayList<>(8);
        for (DynamicObject task : QueryServiceHelper.query("eb_task", "name", filter.toArray(), "number")) {
            names.add(task.getString("name"));
        }
        return String.join(",", names);
    }
}
