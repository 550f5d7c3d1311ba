package kd.epm.eb.formplugin.centralapproval;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 体系的默认审批调整维度方案（eb_adjustdimension，isdefaulte）
 */
public class DefaultAdjustingdimensionsTool {

    /** 体系的默认方案编码；体系还没有默认方案时先建一个（不含调整维度） */
    public static String returnDefault(Long modelId) {
        QFilter filter = new QFilter("model", "=", modelId).and("isdefaulte", "=", true);
        DynamicObject exist = QueryServiceHelper.queryOne("eb_adjustdimension", "number", filter.toArray());
        if (exist != null) {
            return exist.getString("number");
        }
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("eb_adjustdimension");
        plan.set("number", "default");
        plan.set("name", ResManager.loadKDString("默认调整维度", "DefaultAdjustingdimensionsTool_0", "epm-eb-formplugin"));
        plan.set("model", modelId);
        plan.set("isdefaulte", true);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return "default";
    }
}
