package kd.epm.eb.business.forecast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.forecast.gpt.GptForecastService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * 预测取数：多维库中的当前数据，或叠加了某个预测方案（沙盒）结果的数据。
 * 单元格以数据集维度顺序的成员编码组合（MembersKey）为键。
 */
public class QueryService {

    private static final QueryService INSTANCE = new QueryService();

    private QueryService() {
    }

    public static QueryService getInstance() {
        return INSTANCE;
    }

    /**
     * 数据集中各维度所给成员组合上的数据；sandboxId 不为空时，该预测方案写过的单元格取方案的值。
     * viewMap 为各维度所用视图：多维库按数据集的视图建立，取数时不再区分。
     */
    public Map<MembersKey, BGCell> queryCurrData(long modelId, long datasetId, Long sandboxId,
                                                 Map<String, Set<String>> queryDim, Map<String, Long> viewMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<String> dims = new ArrayList<>(16);
        for (Dimension dimension : modelCache.getDimensionList(datasetId)) {
            dims.add(dimension.getNumber());
        }
        Map<MembersKey, BGCell> result = new HashMap<>(16);
        for (BGCell cell : ShrekOlapServiceHelper.queryData(modelId, datasetId, queryDim)) {
            result.put(key(dims, cell.getMemberMap()), cell);
        }
        if (sandboxId != null) {
            for (BGCell cell : GptForecastService.getInstance().getBoxCells(sandboxId)) {
                if (queryDim.entrySet().stream().allMatch(e -> e.getValue().contains(cell.getMemberMap().get(e.getKey())))) {
                    result.put(key(dims, cell.getMemberMap()), cell);
                }
            }
        }
        return result;
    }

    /** 口径（维度 -> 成员）上的值除以金额单位；没有数据时为 null */
    public Object getCellValue(IModelCacheHelper modelCache, Map<String, String> cellMap, List<String> sortedDimList,
                               Map<MembersKey, BGCell> cells, BigDecimal dataUnit) {
        BGCell cell = cells.get(key(sortedDimList, cellMap));
        if (cell == null || cell.getValue() == null) {
            return null;
        }
        Object value = cell.getValue();
        if (dataUnit == null || BigDecimal.ONE.compareTo(dataUnit) == 0) {
            return value instanceof Long ? value : new BigDecimal(value.toString());
        }
        return new BigDecimal(value.toString()).divide(dataUnit, 10, RoundingMode.HALF_UP);
    }

    static MembersKey key(List<String> dims, Map<String, String> members) {
        List<String> keys = new ArrayList<>(dims.size());
        for (String dim : dims) {
            keys.add(members.get(dim));
        }
        return new MembersKey(keys);
    }
}
