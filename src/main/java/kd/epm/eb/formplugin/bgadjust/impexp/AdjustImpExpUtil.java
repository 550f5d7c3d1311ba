package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 调整单明细分录引入引出：模板的隐藏列、必录列，体系的自定义维度（按次序对应分录的 customdim1~6），成员查询的过滤
 */
public class AdjustImpExpUtil {

    private static final String CUSTOM_DIM = "customdim";

    /** 明细分录中不引入的列（由系统计算或回填），按前缀 */
    public static List<String> getDetailHiddenColumns() {
        return new ArrayList<>(Arrays.asList("budgetdata", "budgetbalance", "finaldata", "submitvalue", "defaultbailorg"));
    }

    public static List<String> getMustInputColumns() {
        return new ArrayList<>(Arrays.asList("entity.number", "account.number", "period.number", "adjustdata"));
    }

    /** 体系的自定义维度（非预置维度，按维度次序），键为分录字段 customdim1~6 */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        Map<String, Dimension> result = new LinkedHashMap<>(8);
        for (Dimension dim : ModelCacheContext.getOrCreate(modelId).getDimensionList()) {
            if (!dim.isPreset()) {
                result.put(CUSTOM_DIM + (result.size() + 1), dim);
            }
        }
        return result;
    }

    /** 成员（维度成员树）只查本体系的 */
    public static void setBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, Long modelId) {
        if (baseDataKey != null && baseDataKey.endsWith("membertree")) {
            qFilterList.add(new QFilter("model", "=", modelId));
        }
    }

    /** 自定义维度列单独查询，只查该列对应维度的成员 */
    public static void setEBQueryFilter(List<QFilter> qFilterList, String baseDataKey, String colKey, Long modelId) {
        if (colKey == null || !colKey.startsWith(CUSTOM_DIM)) {
            return;
        }
        Dimension dim = getCustomDimsByModel(modelId).get(colKey.substring(0, colKey.indexOf('.')));
        if (dim != null) {
            qFilterList.add(new QFilter("dimension", "=", dim.getId()));
        }
    }
}
