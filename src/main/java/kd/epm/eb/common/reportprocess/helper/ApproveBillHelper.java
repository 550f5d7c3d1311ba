package kd.epm.eb.common.reportprocess.helper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 审批单（eb_approvebill）的查询
 */
public class ApproveBillHelper {

    private ApproveBillHelper() {
    }

    /** 体系、期间、数据类型、版本下处于给定单据状态的审批单（含分录） */
    public static DynamicObject[] getApproveBillListByStatus(Long modelId, Long periodId, Long dataTypeId,
                                                             Long versionId, Collection<String> statuses) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dim_period", "=", periodId);
        filter.and("dim_datatype", "=", dataTypeId);
        filter.and("dim_version", "=", versionId);
        filter.and("billstatus", "in", statuses);
        return BusinessDataServiceHelper.load("eb_approvebill",
                "id,billno,eborgid,entryentity.tempid", filter.toArray());
    }
}
