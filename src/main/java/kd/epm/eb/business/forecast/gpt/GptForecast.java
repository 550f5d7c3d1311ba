package kd.epm.eb.business.forecast.gpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.PredictParamFactorService;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.business.forecast.model.PredParam;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * GPT 预测：预测参数（PredParam 的 JSON）中每个目标按历史期间在多维库中的数据拟合线性趋势（最小二乘），
 * 推出预测期间的值写回多维库；发起预测（isPredictAction）时结果另存为当前用户的一个预测方案。
 * 预测数据（getPredData）读多维库中目标在历史、预测期间的值，并给出模型说明（趋势的 R²、各影响因素与目标的相关系数）和按年汇总。
 */
public class GptForecast {

    private static final Log log = LogFactory.getLog(GptForecast.class);
    /** 拟合所需的最少历史期数 */
    private static final int MIN_HISTORY = 3;
    private static final String PERIOD = SysDimensionEnum.BudgetPeriod.getNumber();

    private final String attr;
    private final PredParam param;
    private final boolean predictAction;
    private final long modelId;
    private final long datasetId;
    private final IModelCacheHelper modelCache;
    private final List<String> dims;
    /** 历史期间至预测期间的全部明细期间：趋势的横坐标为期间在其中的序号 */
    private final List<String> periods;
    private final List<String> histPeriods;
    private final List<String> predPeriods;

    public GptForecast(String attr, boolean isPredictAction) {
        this.attr = attr;
        this.param = JSON.parseObject(attr, PredParam.class);
        this.predictAction = isPredictAction;
        this.modelId = GptForecastService.getInstance().queryModelId(param.getModel());
        this.datasetId = GptForecastService.getInstance().queryDatasetId(modelId, param.getDataset());
        this.modelCache = ModelCacheContext.getOrCreate(modelId);
        this.dims = modelCache.getDimensionList(datasetId).stream().map(Dimension::getNumber).collect(Collectors.toList());
        this.periods = numbers(param.getHistStart(), param.getPredEnd());
        this.histPeriods = numbers(param.getHistStart(), param.getHistEnd());
        this.predPeriods = numbers(param.getPredStart(), param.getPredEnd());
    }

    private List<String> numbers(String start, String end) {
        return modelCache.getMemberBetween(PERIOD, start, end, true).stream().map(Member::getNumber)
                .collect(Collectors.toList());
    }

    /** 预测各目标并写回多维库，返回预测了的目标的维度组合 hash；历史数据不足的目标不预测 */
    public List<Long> doPredict() {
        List<Long> predicted = new ArrayList<>(param.getTargets().size());
        List<BGCell> cells = new ArrayList<>(16);
        for (PredTarget target : param.getTargets()) {
            Map<String, BigDecimal> history = values(members(target), histPeriods);
            if (history.size() < MIN_HISTORY) {
                log.info("forecast: " + target.getName() + " has " + history.size() + " periods of history");
                continue;
            }
            double[] line = fit(history);
            for (String period : predPeriods) {
                Map<String, String> cell = members(target);
                cell.put(PERIOD, period);
                double value = line[0] + line[1] * periods.indexOf(period);
                cells.add(new BGCell(cell, BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)));
            }
            predicted.add(hashId(target));
        }
        if (!cells.isEmpty()) {
            ShrekOlapServiceHelper.saveData(modelId, datasetId, cells);
            if (predictAction) {
                GptForecastService.getInstance().saveBox(modelId, datasetId, attr, cells);
            }
        }
        return predicted;
    }

    /** 目标（dimHashId 为空时第一个目标）的预测数据 */
    public JSONObject getPredData(Long dimHashId) {
        PredTarget target = param.getTargets().stream().filter(t -> dimHashId == null || dimHashId.equals(hashId(t)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no forecast target " + dimHashId));
        Map<String, String> members = members(target);
        Map<String, BigDecimal> values = values(members, periods);
        Map<String, BigDecimal> history = new LinkedHashMap<>(values);
        history.keySet().retainAll(histPeriods);
        BigDecimal unit = PredictHelper.getDataUnit(param.getDataUnit());

        PredModel predModel = new PredModel();
        predModel.setR2(history.size() < MIN_HISTORY ? "0" : String.valueOf(r2(history, fit(history))));
        for (PredTarget factor : param.getFactors()) {
            Map<String, String> factorMembers = new HashMap<>(members);
            factorMembers.putAll(factor.getDims());
            predModel.getCorrList().add(new JSONObject().fluentPut("name", factor.getName())
                    .fluentPut("value", String.valueOf(corr(history, values(factorMembers, histPeriods)))));
        }
        Map<String, BigDecimal> years = new LinkedHashMap<>(4);
        for (Map.Entry<String, BigDecimal> value : values.entrySet()) {
            years.merge(year(modelCache.getMember(PERIOD, value.getKey())).getName(), value.getValue(), BigDecimal::add);
        }
        JSONArray yearTotal = new JSONArray();
        years.forEach((name, total) -> yearTotal.add(new JSONObject().fluentPut("name", name)
                .fluentPut("val", total.divide(unit, 2, RoundingMode.HALF_UP).toPlainString())
                .fluentPut("unit", param.getDataUnit() == null ? "" : param.getDataUnit())));
        return new JSONObject().fluentPut("hashId", hashId(target)).fluentPut("name", target.getName())
                .fluentPut("history", series(values, histPeriods, unit)).fluentPut("predict", series(values, predPeriods, unit))
                .fluentPut("yearTotal", yearTotal).fluentPut("predModel", predModel);
    }

    /** 目标在数据集各维度（期间除外）的成员：未给出的维度取“不区分”成员 */
    private Map<String, String> members(PredTarget target) {
        Map<String, String> members = new LinkedHashMap<>(dims.size());
        for (String dim : dims) {
            if (!PERIOD.equals(dim)) {
                String member = target.getDims().get(dim);
                members.put(dim, member != null ? member : modelCache.getDimension(dim).getNoneNumber());
            }
        }
        return members;
    }

    private Long hashId(PredTarget target) {
        return PredictParamFactorService.getInstance().calcDimHashId(modelId, datasetId,
                JSON.toJSONString(new TreeMap<>(members(target))));
    }

    /** 成员组合在各期间上的值（期间 -> 值，只含有数据的期间，按期间顺序） */
    private Map<String, BigDecimal> values(Map<String, String> members, List<String> periodNumbers) {
        Map<String, Set<String>> queryDim = new HashMap<>(dims.size());
        members.forEach((dim, member) -> queryDim.put(dim, java.util.Collections.singleton(member)));
        queryDim.put(PERIOD, new java.util.HashSet<>(periodNumbers));
        Map<MembersKey, BGCell> cells = QueryService.getInstance().queryCurrData(modelId, datasetId, null, queryDim, null);
        Map<String, BigDecimal> values = new LinkedHashMap<>(periodNumbers.size());
        for (String period : periodNumbers) {
            Map<String, String> cell = new HashMap<>(members);
            cell.put(PERIOD, period);
            Object value = QueryService.getInstance().getCellValue(modelCache, cell, dims, cells, BigDecimal.ONE);
            if (value != null) {
                values.put(period, new BigDecimal(value.toString()));
            }
        }
        return values;
    }

    private JSONArray series(Map<String, BigDecimal> values, List<String> periodNumbers, BigDecimal unit) {
        JSONArray series = new JSONArray();
        for (String period : periodNumbers) {
            BigDecimal value = values.get(period);
            series.add(new JSONObject().fluentPut("period", period)
                    .fluentPut("value", value == null ? null : value.divide(unit, 2, RoundingMode.HALF_UP)));
        }
        return series;
    }

    /** 年度成员：期间成员在维度根下的顶层上级 */
    private static Member year(Member period) {
        Member year = period;
        while (year.getParent() != null && year.getParent().getParent() != null) {
            year = year.getParent();
        }
        return year;
    }

    /** 最小二乘直线 {截距, 斜率}，横坐标为期间序号 */
    private double[] fit(Map<String, BigDecimal> history) {
        double n = history.size();
        double sx = 0;
        double sy = 0;
        for (Map.Entry<String, BigDecimal> e : history.entrySet()) {
            sx += periods.indexOf(e.getKey());
            sy += e.getValue().doubleValue();
        }
        double mx = sx / n;
        double my = sy / n;
        double sxy = 0;
        double sxx = 0;
        for (Map.Entry<String, BigDecimal> e : history.entrySet()) {
            double dx = periods.indexOf(e.getKey()) - mx;
            sxy += dx * (e.getValue().doubleValue() - my);
            sxx += dx * dx;
        }
        double slope = sxx == 0 ? 0 : sxy / sxx;
        return new double[]{my - slope * mx, slope};
    }

    /** 直线对历史数据的决定系数，保留 4 位小数 */
    private double r2(Map<String, BigDecimal> history, double[] line) {
        double my = history.values().stream().mapToDouble(BigDecimal::doubleValue).average().orElse(0);
        double res = 0;
        double tot = 0;
        for (Map.Entry<String, BigDecimal> e : history.entrySet()) {
            double y = e.getValue().doubleValue();
            double fitted = line[0] + line[1] * periods.indexOf(e.getKey());
            res += (y - fitted) * (y - fitted);
            tot += (y - my) * (y - my);
        }
        return round(tot == 0 ? 1 : 1 - res / tot);
    }

    /** 两组数据在共同期间上的皮尔逊相关系数，保留 4 位小数；不足两期或无波动时为 0 */
    private static double corr(Map<String, BigDecimal> a, Map<String, BigDecimal> b) {
        List<double[]> pairs = a.keySet().stream().filter(b::containsKey)
                .map(p -> new double[]{a.get(p).doubleValue(), b.get(p).doubleValue()}).collect(Collectors.toList());
        if (pairs.size() < 2) {
            return 0;
        }
        double ma = pairs.stream().mapToDouble(p -> p[0]).average().orElse(0);
        double mb = pairs.stream().mapToDouble(p -> p[1]).average().orElse(0);
        double sab = 0;
        double saa = 0;
        double sbb = 0;
        for (double[] p : pairs) {
            sab += (p[0] - ma) * (p[1] - mb);
            saa += (p[0] - ma) * (p[0] - ma);
            sbb += (p[1] - mb) * (p[1] - mb);
        }
        return saa == 0 || sbb == 0 ? 0 : round(sab / Math.sqrt(saa * sbb));
    }

    private static double round(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).doubleValue();
    }
}
