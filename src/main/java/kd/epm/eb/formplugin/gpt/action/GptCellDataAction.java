/*
 * Reads current cell values for cells described in the action parameters and returns them as
 * strings keyed by account member number plus a position suffix. Blank model and dataset numbers
 * fall back to fixed defaults. Each cell's member for a dataset dimension comes from the cell
 * itself, then from the shared "dim" object, then from that dimension's none member, so each
 * dimension gets exactly one member. Without sandboxes each cell is queried once; with a "boxes"
 * count, every cell is queried in each returned sandbox. Values are scaled by an optional
 * per-account data unit, rate metrics are multiplied by 100, and all are rounded to two decimals.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.business.forecast.gpt.GptForecastService;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class GptCellDataAction implements IGPTEbAction {

    private static final Log log = LogFactory.getLog(GptCellDataAction.class);
    private static final String LOG_PREFIX = "EB-FORECAST-GPT";


    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {

        Map<String, String> returnParams = new HashMap<>(16);

        String modelNumber = paramObj.getString("model");
        String datasetNum = paramObj.getString("dataset");
        if (StringUtils.isBlank(modelNumber)) {
            modelNumber = "88GPT";
        }
        if (StringUtils.isBlank(datasetNum)) {
            datasetNum = "default";
        }

        long modelId = GptForecastService.getInstance().queryModelId(modelNumber);
        long datasetId = GptForecastService.getInstance().queryDatasetId(modelId, datasetNum);

        List<Long> boxIdList = Collections.emptyList();
        // "boxes" is a count parsed with Integer.parseInt; a non-numeric value throws
        // NumberFormatException, which this method does not catch.
        String sandboxLen = paramObj.getString("boxes");
        if (StringUtils.isNotBlank(sandboxLen)) {
            boxIdList = GptForecastService.getInstance().getLatestBox(Integer.parseInt(sandboxLen));
        }

        // 默认Dim
        JSONObject defaultDim = new JSONObject();
        String dim = paramObj.getString("dim");
        if (StringUtils.isNotBlank(dim)) {
            defaultDim = JSON.parseObject(dim);
        }

        // cell
        List<JSONObject> cellList = Collections.emptyList();
        String cellStr = paramObj.getString("cells");
        if (StringUtils.isNotBlank(cellStr)) {
            cellList = JSON.parseArray(cellStr, JSONObject.class);
        }

        String dataUnitStr = paramObj.getString("dataUnit");
        // A missing or empty "cells" list skips every query, and an empty map is returned.
        if (CollectionUtils.isNotEmpty(cellList)) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(Dimension::getNumber).collect(Collectors.toList());
            // View ids and data units are computed once and reused for every cell query below.
            Map<String, Long> viewMap = getViewMap(sortedDimList, modelCache, datasetId);
            Map<String, String> dataUnitMap = getDataUnitMap(dataUnitStr);

            // With no sandbox ids the query gets a null sandbox, and keys use a one-based cell
            // index: the second cell with account member A is stored as "A2".
            if (CollectionUtils.isEmpty(boxIdList)) {
                for (int i = 0; i < cellList.size(); i++) {
                    JSONObject dimMemMap = cellList.get(i);
                    Map<String, Set<String>> queryDim = new HashMap<>(16);
                    buildQueryDim(modelCache, sortedDimList, dimMemMap, defaultDim, queryDim);
                    Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance().queryCurrData(modelId, datasetId, null, queryDim, viewMap);

                    String postfix = String.valueOf(i + 1);
                    setReturnValue(returnParams, defaultDim, modelCache, sortedDimList, dataUnitMap, bgCellMap, postfix, dimMemMap);
                }
            } else {
                // Sandboxes form the outer loop and cells the inner one. The postfix joins both
                // one-based indexes, so the third cell read in the second sandbox with account A
                // becomes "A2_3".
                for (int i = 0; i < boxIdList.size(); i++) {
                    Long sandboxId = boxIdList.get(i);
                    for (int k = 0; k < cellList.size(); k++) {
                        JSONObject dimMemMap = cellList.get(k);
                        Map<String, Set<String>> queryDim = new HashMap<>(16);
                        buildQueryDim(modelCache, sortedDimList, dimMemMap, defaultDim, queryDim);
                        Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance().queryCurrData(modelId, datasetId, sandboxId, queryDim, viewMap);

                        String postfix = i + 1 + "_" + (k + 1);
                        setReturnValue(returnParams, defaultDim, modelCache, sortedDimList, dataUnitMap, bgCellMap, postfix, dimMemMap);
                    }
                }
            }
        }

        log.info("invokeAction,returnParams:{}", returnParams);
        return returnParams;
    }

    /**
     * Rebuilds the one-member coordinates of the same cell, reads its value from the query result
     * using the unit configured for its account, and stores it under the account number plus
     * postfix. A missing value is stored as an empty string rather than left out, so every
     * requested key appears in the result.
     */
    private void setReturnValue(Map<String, String> returnParams, JSONObject defaultDim, IModelCacheHelper modelCache, List<String> sortedDimList, Map<String, String> dataUnitMap, Map<MembersKey, BGCell> bgCellMap, String postfix, JSONObject dimMemMap) {
        Map<String, String> queryCellMap = getQueryCellMap(modelCache, sortedDimList, dimMemMap, defaultDim);
        String key = queryCellMap.get(SysDimensionEnum.Account.getNumber());
        Object result = null;
        String unitStr = dataUnitMap.get(key);
        // The unit is looked up by account member number; an account absent from "dataUnit" passes
        // null to getDataUnit.
        BigDecimal dataUnit = PredictHelper.getDataUnit(unitStr);
        Object cellValue = QueryService.getInstance().getCellValue(modelCache, queryCellMap, sortedDimList, bgCellMap, dataUnit);
        if (cellValue != null) {
            BigDecimal bigDecimal;
            // Long values are converted, and any other non-null value is cast to BigDecimal.
            if (cellValue instanceof Long) {
                bigDecimal = BigDecimal.valueOf((Long) cellValue);
            } else {
                bigDecimal = (BigDecimal) cellValue;
            }
            // 百分比需要×100
            String metricNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
            String metricDataType = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber).getDatatype();
            // For a rate metric, 0.12345 becomes 12.345 and rounds HALF_UP to 12.35; for other
            // metrics, 1234.565 rounds to 1234.57. Both end as a double, so trailing zeros are
            // dropped when converted to text, e.g. 12.50 becomes "12.5".
            if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType)) {
                result = bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).doubleValue();
            } else {
                bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
                result = bigDecimal.doubleValue();
            }
        }
        String value = "";
        if (result != null) {
            value = result.toString();
        }

        returnParams.put(key + postfix, value);
    }


    /**
     * Maps each dimension number to the view id the dataset assigns it; when the cache returns no
     * view map for the dataset, every dimension gets 0.
     */
    private Map<String, Long> getViewMap(List<String> sortedDimList, IModelCacheHelper modelCache, long datasetId) {
        Map<String, Long> dimViewMap = new HashMap<>(sortedDimList.size());
        sortedDimList.forEach(dimNum -> {
            Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSetIncludeBase(datasetId);
            long viewId = viewsByDataSet == null ? 0 : IDUtils.toLong(viewsByDataSet.get(dimNum));
            dimViewMap.put(dimNum, viewId);
        });
        return dimViewMap;
    }


    /**
     * Parses the "dataUnit" JSON object into a map of account number to unit text; blank input
     * gives an empty map.
     */
    private Map<String, String> getDataUnitMap(String dataUnitStr) {
        if (StringUtils.isEmpty(dataUnitStr)) {
            return Collections.emptyMap();
        }
        JSONObject dataUnitObj = JSON.parseObject(dataUnitStr);
        return dataUnitObj.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString(), (o1, o2) -> o2));
    }

    /**
     * Uses the same fallback order as getQueryCellMap: cell member, then default member, then the
     * dimension's none member. The two must stay in step, because the value is later read from
     * bgCellMap using the coordinates getQueryCellMap builds.
     */
    private void buildQueryDim(IModelCacheHelper modelCache, List<String> sortedDimList, JSONObject dimMemMap, JSONObject defaultDim, Map<String, Set<String>> queryDim) {
        sortedDimList.forEach(dim -> {
            String memNum = dimMemMap.getString(dim);
            if (StringUtils.isBlank(memNum)) {
                memNum = defaultDim.getString(dim);
            }
            if (StringUtils.isBlank(memNum)) {
                Dimension dimension = modelCache.getDimension(dim);
                memNum = dimension.getNoneNumber();
            }

            Set<String> memSet = queryDim.computeIfAbsent(dim, k -> new HashSet<>(16));
            memSet.add(memNum);
        });
    }


    /**
     * Produces one member per dataset dimension for a single cell, used as the lookup key into the
     * query result and to find the account and metric of that cell.
     */
    private Map<String, String> getQueryCellMap(IModelCacheHelper modelCache,
                                                List<String> sortedDimList,
                                                JSONObject dimMemMap,
                                                JSONObject defaultDim) {
        Map<String, String> cellMap = new HashMap<>(sortedDimList.size());
        sortedDimList.forEach(dim -> {
            String memNum = dimMemMap.getString(dim);
            if (StringUtils.isBlank(memNum)) {
                memNum = defaultDim.getString(dim);
            }
            if (StringUtils.isBlank(memNum)) {
                Dimension dimension = modelCache.getDimension(dim);
                memNum = dimension.getNoneNumber();
            }
            cellMap.put(dim, memNum);
        });

        return cellMap;
    }

}
