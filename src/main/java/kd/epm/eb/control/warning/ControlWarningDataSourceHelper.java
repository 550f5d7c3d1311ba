package kd.epm.eb.control.warning;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预算控制预警的数据：一次预警执行中，启用的预警方案（bgc_controlwarnningscheme，status）的每个预警组织
 * （分录 warnningentity：entity、range 预警比例）生成一条预警记录 bgc_warningrecord（scheme、entity、range、
 * warnlogid、schedulename、warntime）；预警消息以记录 id 打开预警查看界面（bgc_warning_layout）。
 */
public class ControlWarningDataSourceHelper {

    private static final Log log = LogFactory.getLog(ControlWarningDataSourceHelper.class);

    private static final String SCHEME = "bgc_controlwarnningscheme";
    private static final String RECORD = "bgc_warningrecord";

    /**
     * 满足过滤条件的启用方案的预警记录；formulaIds 不为 null 时只取其中的方案（预警公式成立的方案）
     */
    public DynamicObjectCollection getData(Long earlyWarnLogId, String scheduleName, List<QFilter> filters, Set<Long> formulaIds) {
        List<QFilter> all = new ArrayList<>(filters == null ? new ArrayList<QFilter>(0) : filters);
        all.add(new QFilter("status", "=", Boolean.TRUE));
        if (formulaIds != null) {
            all.add(new QFilter("id", "in", formulaIds));
        }
        DynamicObjectCollection records = new DynamicObjectCollection();
        Date now = new Date();
        for (DynamicObject scheme : BusinessDataServiceHelper.load(SCHEME, "id,number,name,model,businessmodel,warnningentity",
                all.toArray(new QFilter[0]))) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("warnningentity")) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
                record.set("scheme", scheme);
                record.set("entity", row.getDynamicObject("entity"));
                record.set("range", row.getString("range"));
                record.set("warnlogid", earlyWarnLogId);
                record.set("schedulename", scheduleName);
                record.set("warntime", now);
                records.add(record);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        log.info("budget-control-warning-log : log " + earlyWarnLogId + ", " + records.size() + " warning records");
        return records;
    }

    /** 预警对象的常用过滤字段：体系、业务模型、方案编码 */
    public List<Map<String, Object>> getCommonFilterColumns() {
        List<Map<String, Object>> columns = new ArrayList<>(3);
        columns.add(column("model.name", ResManager.loadKDString("体系", "ControlWarningDataSourceHelper_0", "epm-eb-business")));
        columns.add(column("businessmodel.name", ResManager.loadKDString("业务模型", "ControlWarningDataSourceHelper_1", "epm-eb-business")));
        columns.add(column("number", ResManager.loadKDString("方案编码", "ControlWarningDataSourceHelper_2", "epm-eb-business")));
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> column = new HashMap<>(2);
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        return column;
    }
}
