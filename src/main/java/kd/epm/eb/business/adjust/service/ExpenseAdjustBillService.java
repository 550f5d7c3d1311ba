package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * 费用预算调整单的取数：费用预算体系的数据在体系自身的 cube 中（数据集即体系）
 */
public class ExpenseAdjustBillService implements IAdjustBillService {

    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {
        Map<String, List<Pair<Integer, BigDecimal>>> result = new LinkedHashMap<>(16);
        Map<String, Map<String, String>> keyMembers = new LinkedHashMap<>(16);
        for (Pair<Integer, Map<String, String>> row : adjustBill.getRows()) {
            Map<String, String> members = new TreeMap<>(row.getValue());
            String key = members.remove(SysDimensionEnum.Period.getNumber()) + "!!" + String.join("!!", members.values());
            keyMembers.put(key, row.getValue());
            result.computeIfAbsent(key, k -> new ArrayList<>(4)).add(new Pair<>(row.getKey(), null));
        }
        for (Map.Entry<String, List<Pair<Integer, BigDecimal>>> entry : result.entrySet()) {
            BigDecimal value = queryValue(adjustBill.getModelId(), keyMembers.get(entry.getKey()));
            entry.getValue().forEach(pair -> pair.setValue(value));
        }
        return result;
    }

    /** 多维库中一个维度组合（上级成员为其下级的汇总）的数，无数为 0 */
    public static BigDecimal queryValue(Long modelId, Map<String, String> members) {
        Map<String, Collection<String>> query = new LinkedHashMap<>(members.size());
        members.forEach((dim, member) -> query.put(dim, Collections.singleton(member)));
        BigDecimal sum = BigDecimal.ZERO;
        for (BGCell cell : ShrekOlapServiceHelper.queryData(modelId, modelId, query)) {
            if (cell.getValue() != null) {
                sum = sum.add(new BigDecimal(cell.getValue().toString()));
            }
        }
        return sum;
    }
}
