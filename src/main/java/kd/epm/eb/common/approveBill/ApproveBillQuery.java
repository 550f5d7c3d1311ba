package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审批单相关的查询
 */
public class ApproveBillQuery {

    private static final ApproveBillQuery INSTANCE = new ApproveBillQuery();

    public static ApproveBillQuery getInstance() {
        return INSTANCE;
    }

    /**
     * 报表流程的状态与所在审批单：报表流程 id -> "状态!审批单id"
     */
    public Map<Long, String> getProcessOtherInfos(Collection<Long> rptIds) {
        Map<Long, String> infos = new HashMap<>(rptIds.size());
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id,status,approvebill",
                new QFilter[]{new QFilter("id", "in", rptIds)})) {
            infos.put(row.getLong("id"), row.getString("status") + "!" + row.getLong("approvebill"));
        }
        return infos;
    }
}
