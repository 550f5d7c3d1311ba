package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQCondition;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;

/**
 * 数据集成的查询条件（eb_integration_query）
 */
public class DataIntegrationService {

    /** 所给 id 的查询条件：onlySchedule 时只取启用定时任务的，onlyDefault 时只取默认显示的 */
    public static List<DataIntegrationQCondition> getDataIntegrationQueryMap(List<Long> conditionIds, boolean onlySchedule, boolean onlyDefault) {
        QFilter filter = new QFilter("id", "in", conditionIds);
        if (onlySchedule) {
            filter.and("schedulestatus", "=", "1");
        }
        if (onlyDefault) {
            filter.and("defaultshowstatus", "=", true);
        }
        List<DataIntegrationQCondition> list = new ArrayList<>(conditionIds.size());
        for (DynamicObject row : QueryServiceHelper.query("eb_integration_query", "queryjson,isdeletedata", filter.toArray())) {
            DataIntegrationQCondition condition = new DataIntegrationQCondition();
            condition.setDelOldData(row.getBoolean("isdeletedata"));
            condition.setQueryList(JSON.parseArray(row.getString("queryjson"), DataIntegrationQuery.class));
            list.add(condition);
        }
        return list;
    }
}
