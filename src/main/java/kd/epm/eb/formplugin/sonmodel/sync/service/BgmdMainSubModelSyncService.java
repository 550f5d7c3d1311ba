package kd.epm.eb.formplugin.sonmodel.sync.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.sonmodel.MainSubListDataFilterUtil;

/**
 * 主体系的对象同步到子体系：按编码对应，子体系有同编码的对象即已同步。
 */
public class BgmdMainSubModelSyncService {

    /**
     * 主体系列表行标上在子体系的同步信息：syncstatus（"1" 已同步，"0" 未同步），syncdate（子体系对象的修改时间），
     * 再按用户对同步信息的条件去掉不满足的行。
     */
    public void renderSyncInfoToBillList(DynamicObjectCollection data, String subModelNumber, String entity, List<QFilter> userFilter) {
        Map<String, Object> subObjects = new HashMap<>();
        QFilter filter = new QFilter("model.number", "=", subModelNumber);
        for (DynamicObject sub : QueryServiceHelper.query(entity, "number,modifydate", filter.toArray())) {
            subObjects.put(sub.getString("number"), sub.get("modifydate"));
        }
        for (DynamicObject row : data) {
            String number = row.getString("number");
            boolean synced = subObjects.containsKey(number);
            row.set("syncstatus", synced ? "1" : "0");
            row.set("syncdate", subObjects.get(number));
        }
        if (userFilter != null && !userFilter.isEmpty()) {
            data.removeIf(row -> !MainSubListDataFilterUtil.match(row, userFilter));
        }
    }
}
