package kd.epm.eb.spread.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;

/**
 * 报表界面的公共方法
 */
public class ReportHelper {

    private static final Log log = LogFactory.getLog(ReportHelper.class);

    /**
     * 方案分配（eb_schemeassign）已不存在或其报表方案已禁用时，方案视为关闭
     */
    public static boolean isRptSchemeClosed(Long schemeAssignId) {
        if (schemeAssignId == null || schemeAssignId == 0L) {
            return false;
        }
        DynamicObject assign = QueryServiceHelper.queryOne("eb_schemeassign", "id,scheme.status",
                new QFilter[]{new QFilter("id", "=", schemeAssignId)});
        if (assign == null) {
            log.info("scheme assign " + schemeAssignId + " not found");
            return true;
        }
        return RptSchemeStatusEnum.DISABLE.getNumber().equals(assign.getString("scheme.status"));
    }

    /**
     * 单位按钮显示所选的数据单位：0 元、1 千元、2 万元、3 百万元、4 亿元
     */
    public static void refreshBtnUnitStyle(int dataUnit, IFormView view, String btnKey) {
        Map<String, Object> metadata = new HashMap<>(4);
        metadata.put("text", getDataUnitName(dataUnit));
        view.updateControlMetadata(btnKey, metadata);
    }

    private static String getDataUnitName(int dataUnit) {
        switch (dataUnit) {
            case 1:
                return ResManager.loadKDString("千元", "ReportHelper_1", "epm-eb-formplugin");
            case 2:
                return ResManager.loadKDString("万元", "ReportHelper_2", "epm-eb-formplugin");
            case 3:
                return ResManager.loadKDString("百万元", "ReportHelper_3", "epm-eb-formplugin");
            case 4:
                return ResManager.loadKDString("亿元", "ReportHelper_4", "epm-eb-formplugin");
            default:
                return ResManager.loadKDString("元", "ReportHelper_0", "epm-eb-formplugin");
        }
    }
}
