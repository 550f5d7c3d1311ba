/*
 * Answers a large-model action by reading budget cell values. invokeAction loads the action's
 * stored JSON parameters and resolves the model and dataset. For each configured cell it builds a
 * query whose member for each dimension comes from the cell, else from the default dim object,
 * else from that dimension's none member. Each cell is queried through QueryService, either once
 * against live data or once per sandbox. setReturnValue then scales the value by a per-account
 * data unit, rounds it and stores it under the account number plus a position suffix.
 * buildQueryDim and getQueryCellMap apply the same fallback, so the queried slice and the
 * coordinate read back from it match.
 */
package kd.epm.eb.formplugin.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.business.forecast.gpt.GptForecastService;
import kd.epm.eb.business.forecast.gpt.GptParamService;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 大模型动作：按参数查询单元格数值
 * </p>
 *
 */
public class GptCellDataPlugin extends AbstractBasePlugin implements IGPTAction, Serializable {


    private static final Log log = LogFactory.getLog(GptCellDataPlugin.class);

    private static final String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        log.info("{} invokeAction action:{} params:{}", LOG_PREFIX, action, params.toString());
        // One result map collects every cell's value; it is returned empty when no cells are
        // configured.
        Map<String, String> returnParams = new HashMap<>(16);
        //加载动作参数
        JSONObject paramObj = GptParamService.getInstance().load(action);
        log.info("{} invokeAction action:{} paramObj:{}", LOG_PREFIX, action, paramObj.toJSONString());
        //模型数据集
        String modelNumber = paramObj.getString("model");
        String datasetNum = paramObj.getString("dataset");
        // A blank model or dataset number falls back to a fixed default, so an action stored
        // without them still resolves to a model and a dataset.
        if (StringUtils.isBlank(modelNumber)) {
            modelNumber = "88GPT";
        }
        if (StringUtils.isBlank(datasetNum)) {
            datasetNum = "default";
        }
        //根据模型编号，查询模型ID
        long modelId = GptForecastService.getInstance().queryModelId(modelNumber);
        //根据模型ID、数据集编号，查询数据集ID
        long datasetId = GptForecastService.getInstance().queryDatasetId(modelId, datasetNum);
        List<Long> boxIdList = Collections.emptyList();
        // boxes holds a count, not IDs: it is parsed as an int and passed to getLatestBox, and a
        // non-numeric value makes parseInt throw. Without it the list stays empty and live data is
        // queried.
        String sandboxLen = paramObj.getString("boxes");
        if (StringUtils.isNotBlank(sandboxLen)) {
            boxIdList = GptForecastService.getInstance().getLatestBox(Integer.parseInt(sandboxLen));
        }
        //默认单值维度
        JSONObject defaultDim = new JSONObject();
        // dim is a JSON object of dimension number to member number, used for any dimension a cell
        // leaves blank.
        String dim = paramObj.getString("dim");
        if (StringUtils.isNotBlank(dim)) {
            defaultDim = JSON.parseObject(dim);
        }
        List<JSONObject> cellList = Collections.emptyList();
        // cells is a JSON array whose elements each map dimension numbers to member numbers for
        // one cell.
        String cellStr = paramObj.getString("cells");
        if (StringUtils.isNotBlank(cellStr)) {
            cellList = JSON.parseArray(cellStr, JSONObject.class);
        }
        String dataUnitStr = paramObj.getString("dataUnit");
        if (CollectionUtils.isNotEmpty(cellList)) {
            //获取模型缓存，
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            //根据数据集ID，查询数据集维度列表(已维度顺序号排序)
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            // Dimension numbers in dataset order; every later lookup iterates these, so keys in a
            // cell's JSON that are not dataset dimensions are ignored.
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            //获取数据集中维度和视图的对照（dim-view）
            Map<String, Long> viewMap = getViewMap(sortedDimList, modelCache, datasetId);
            //获取数据单位map
            Map<String, String> dataUnitMap = getDataUnitMap(dataUnitStr);
            // Without sandboxes each cell is queried once with a null sandbox and suffixed by its
            // 1-based index, so the second cell for account A is returned under key A2.
            if (CollectionUtils.isEmpty(boxIdList)) {
                for (int i = 0; i < cellList.size(); i++) {
                    JSONObject dimMemMap = cellList.get(i);
                    //读取有数据单元格对应的数值
                    Map<String, Set<String>> queryDim = new HashMap<>(16);
                    //组装query维度
                    buildQueryDim(modelCache, sortedDimList, dimMemMap, defaultDim, queryDim);
                    //格式 Map<MembersKey, BGCell>
                    Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance().queryCurrData(modelId, datasetId, null,
                            queryDim, viewMap);
                    //单元格后缀
                    String postfix = String.valueOf(i + 1);
                    setReturnValue(returnParams, defaultDim, modelCache, sortedDimList, dataUnitMap, bgCellMap, postfix,
                            dimMemMap);
                }
            } else {
                //返回key：科目编号 + 沙盒序号_单元格序号
                for (int i = 0; i < boxIdList.size(); i++) {
                    Long sandboxId = boxIdList.get(i);
                    for (int k = 0; k < cellList.size(); k++) {
                        JSONObject dimMemMap = cellList.get(k);
                        //读取有数据单元格对应的数值
                        Map<String, Set<String>> queryDim = new HashMap<>(16);
                        //组装query维度
                        buildQueryDim(modelCache, sortedDimList, dimMemMap, defaultDim, queryDim);
                        //格式 Map<MembersKey, BGCell>
                        Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance().queryCurrData(modelId, datasetId,
                                sandboxId, queryDim, viewMap);
                        //单元格后缀
                        String postfix = (i + 1) + "_" + (k + 1);
                        setReturnValue(returnParams, defaultDim, modelCache, sortedDimList, dataUnitMap, bgCellMap,
                                postfix, dimMemMap);
                    }
                }
            }
        }
        log.info("invokeAction,returnParams:{}", returnParams);
        return returnParams;
    }

    /**
     * Rebuilds the cell's full coordinate with the same fallbacks as the query, reads its value
     * from the queried cells and writes it under the account number plus postfix. A missing value
     * is written as an empty string, so every cell still gets a key.
     */
    private void setReturnValue(Map<String, String> returnParams, JSONObject defaultDim, IModelCacheHelper modelCache,
                                List<String> sortedDimList, Map<String, String> dataUnitMap,
                                Map<MembersKey, BGCell> bgCellMap, String postfix, JSONObject dimMemMap) {
        //获取口径
        Map<String, String> queryCellMap = getQueryCellMap(modelCache, sortedDimList, dimMemMap, defaultDim);
        //科目
        String key = queryCellMap.get(SysDimensionEnum.Account.getNumber());
        Object result = null;
        // The unit is looked up by account number; an account absent from dataUnit passes null to
        // PredictHelper.getDataUnit.
        String unitStr = dataUnitMap.get(key);
        BigDecimal dataUnit = PredictHelper.getDataUnit(unitStr);
        Object cellValue = QueryService.getInstance()
                .getCellValue(modelCache, queryCellMap, sortedDimList, bgCellMap, dataUnit);
        if (cellValue != null) {
            BigDecimal bigDecimal;
            // getCellValue may return either a Long or a BigDecimal; both are brought to
            // BigDecimal before rounding.
            if (cellValue instanceof Long) {
                bigDecimal = BigDecimal.valueOf((Long) cellValue);
            } else {
                bigDecimal = (BigDecimal) cellValue;
            }
            String metricNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
            // The metric's data type is read from its member in the metric dimension of the model
            // cache.
            String metricDataType = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber).getDatatype();
            // Rate metrics are returned as percentages: 0.12345 becomes 12.345, rounded half-up to
            // 12.35. Other metrics are only rounded, so 7.005 becomes 7.01.
            if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType)) {
                result = bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).doubleValue();
            } else {
                bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
                result = bigDecimal.doubleValue();
            }
        }
        // Going through doubleValue drops trailing zeros, so a rounded 12.50 is returned as 12.5.
        String value = "";
        if (result != null) {
            value = result.toString();
        }
        returnParams.put(key + postfix, value);
    }


    /**
     * 获取视图映射map
     *
     * @param sortedDimList 排过序的维度号列表
     * @param modelCache    模型缓存
     * @param datasetId     数据集id
     * @return dimViewMap
     */
    private Map<String, Long> getViewMap(List<String> sortedDimList, IModelCacheHelper modelCache, long datasetId) {
        // Every dataset dimension gets an entry. The value is 0 when the cache returns no view
        // map; otherwise it is the dimension's view from the dataset's views including base,
        // converted by IDUtils.toLong.
        Map<String, Long> dimViewMap = new HashMap<>(sortedDimList.size());
        sortedDimList.forEach(dimNum -> {
            Map<String, Long> viewsByDataSetIncludeBase = modelCache.getViewsByDataSetIncludeBase(datasetId);
            long viewId = viewsByDataSetIncludeBase == null ? 0 :
                    IDUtils.toLong(viewsByDataSetIncludeBase.get(dimNum));
            dimViewMap.put(dimNum, viewId);
        });
        return dimViewMap;
    }

    /**
     * 获取数据单位map
     *
     * @return key:科目编号，value：单位
     */
    private Map<String, String> getDataUnitMap(String dataUnitStr) {
        // An empty string gives an empty map, so every account's unit lookup yields null. Values
        // are stringified, and the merge function keeps the later value if a key repeats.
        if (StringUtils.isEmpty(dataUnitStr)) {
            return Collections.emptyMap();
        }
        JSONObject dataUnitObj = JSON.parseObject(dataUnitStr);
        return dataUnitObj.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString(), (o1, o2) -> o2));
    }

    /**
     * 构建有效单元格中query维度成员map
     */
    private void buildQueryDim(IModelCacheHelper modelCache,
                               List<String> sortedDimList, JSONObject dimMemMap, JSONObject defaultDim,
                               Map<String, Set<String>> queryDim) {
        //构建query dim
        sortedDimList.forEach(dim -> {
            // Each dimension gets exactly one member: the cell's, else the default's, else the
            // dimension's none member. For example, a cell that omits a dimension named in dim is
            // queried with dim's member for it.
            String memNum = dimMemMap.getString(dim);
            //取默认值
            if (StringUtils.isBlank(memNum)) {
                memNum = defaultDim.getString(dim);
            }
            //取None
            if (StringUtils.isBlank(memNum)) {
                Dimension dimension = modelCache.getDimension(dim);
                memNum = dimension.getNoneNumber();
            }
            //构建query dim map
            Set<String> memSet = queryDim.computeIfAbsent(dim, k -> new HashSet<>(16));
            // Sets are created per dimension in the caller's fresh queryDim, so each holds the
            // single member chosen for this cell.
            memSet.add(memNum);
        });
    }

    /**
     * 构建口径取值map
     */
    private Map<String, String> getQueryCellMap(IModelCacheHelper modelCache, List<String> sortedDimList,
                                                JSONObject dimMemMap, JSONObject defaultDim) {
        // Uses the same fallback order as buildQueryDim but gives one member per dimension, to
        // address the cell within the query result. Changing one fallback without the other would
        // read a coordinate that was never queried.
        Map<String, String> cellMap = new HashMap<>(sortedDimList.size());
        sortedDimList.forEach(dim -> {
            String memNum = dimMemMap.getString(dim);
            //取默认值
            if (StringUtils.isBlank(memNum)) {
                memNum = defaultDim.getString(dim);
            }
            //取None
            if (StringUtils.isBlank(memNum)) {
                Dimension dimension = modelCache.getDimension(dim);
                memNum = dimension.getNoneNumber();
            }
            cellMap.put(dim, memNum);
        });
        return cellMap;
    }

}
