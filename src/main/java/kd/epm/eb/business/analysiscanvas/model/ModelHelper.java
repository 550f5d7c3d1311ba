package kd.epm.eb.business.analysiscanvas.model;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 分析画布、预测用到的体系数据。
 */
public class ModelHelper {

    private ModelHelper() {
    }

    /** 维度成员组合中度量成员的数据类型（MetricDataTypeEnum 的 index），没有度量成员时为 null */
    public static String getMetricType(Map<String, String> dimMemMap, IModelCacheHelper modelCache) {
        String metricNumber = dimMemMap == null ? null : dimMemMap.get(SysDimensionEnum.Metric.getNumber());
        if (metricNumber == null) {
            return null;
        }
        Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
        return metric == null ? null : metric.getDatatype();
    }

    /** 视图（eb_dimensionview）是否存在 */
    public static boolean viewExisted(Long viewId) {
        return viewId != null && QueryServiceHelper.exists("eb_dimensionview", new QFilter[]{new QFilter("id", "=", viewId)});
    }
}
