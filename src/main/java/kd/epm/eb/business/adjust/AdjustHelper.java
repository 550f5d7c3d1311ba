package kd.epm.eb.business.adjust;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;

/**
 * 预算调整的公共方法
 */
public class AdjustHelper {

    /** 业务模型用到的自定义维度，键为调整单分录字段 customdim1~6（按体系的自定义维度次序） */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        Map<String, Dimension> result = new LinkedHashMap<>(AdjustImpExpUtil.getCustomDimsByModel(modelId));
        result.values().retainAll(ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId));
        return result;
    }
}
