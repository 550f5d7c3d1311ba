package kd.epm.eb.formplugin.excel.formula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.olapdao.BGCell;

/**
 * excel单元格的 V 公式：按公式的模型与维度成员取数、写数。
 * 参数 {DimensionMembers: 缺省维度成员(维度编码 -> 成员编码), Formulas: [{ModelId, QueryKey, FormulaDimMembers(简码@成员,...), Value}]}，
 * 结果为 QueryKey -> 值，或 "Err!" 开头的检查信息。
 */
public class ExcelFormula {

    public Map<String, Object> getV(Map<String, Object> param) {
        return eval(param, false);
    }

    public Map<String, Object> setV(Map<String, Object> params) {
        return eval(params, true);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> eval(Map<String, Object> param, boolean write) {
        Map<String, Object> results = new LinkedHashMap<>(16);
        if (!ExcelCheckUtil.checkParamValid(results, param, ExcelCheckUtil.NOT_ALLOW_EMPTY_PARAM1)) {
            return results;
        }
        Map<String, String> filter = (Map<String, String>) param.get(ExcelCheckUtil.DIMENSION_MEMBER_KEY);
        try {
            for (Map<String, Object> formula : (List<Map<String, Object>>) param.get(ExcelCheckUtil.FORMULAS_KEY)) {
                formula.put(ExcelCheckUtil.MODEL_ID_KEY, IDUtils.toLong(formula.get(ExcelCheckUtil.MODEL_ID_KEY)));
                Map<String, String> dims = new HashMap<>(16);
                Map<String, Object> check = write ? ExcelCheckUtil.checkCellAllowEntered(formula, dims, filter)
                        : ExcelCheckUtil.checkGetVParam(formula, filter, dims);
                String key = ExcelCheckUtil.getValueT(formula, ExcelCheckUtil.QUERY_KEY);
                if (check.get(key) != null) {
                    results.put(key, check.get(key));
                    continue;
                }
                Long modelId = ExcelCheckUtil.getValueT(formula, ExcelCheckUtil.MODEL_ID_KEY);
                String account = SysDimensionEnum.Account.getNumber();
                Long datasetId = ModelCacheContext.getOrCreate(modelId).getMember(account, dims.get(account)).getDatasetId();
                if (write) {
                    Object value = formula.get(ExcelCheckUtil.VALUE_KEY);
                    ShrekOlapServiceHelper.saveData(modelId, datasetId,
                            Collections.singletonList(new BGCell(dims, value == null || "".equals(value) ? null : new BigDecimal(String.valueOf(value)))));
                    results.put(key, value);
                } else {
                    results.put(key, sum(modelId, datasetId, dims));
                }
            }
        } finally {
            ExcelCheckUtil.clearCache();
        }
        return results;
    }

    /** 维度组合上的值；公式没有给出的维度按其全部成员汇总 */
    public static BigDecimal sum(Long modelId, Long datasetId, Map<String, String> dims) {
        Map<String, Set<String>> members = new HashMap<>(16);
        dims.forEach((dim, member) -> members.put(dim, Collections.singleton(member)));
        BigDecimal total = null;
        for (BGCell cell : ShrekOlapServiceHelper.queryData(modelId, datasetId, members)) {
            if (cell.getValue() != null) {
                BigDecimal value = new BigDecimal(String.valueOf(cell.getValue()));
                total = total == null ? value : total.add(value);
            }
        }
        return total;
    }
}
