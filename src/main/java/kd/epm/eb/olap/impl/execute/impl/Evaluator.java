package kd.epm.eb.olap.impl.execute.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;

/**
 * 规则在数据集 cube 上的计算：执行范围内每个单元格按右式取数计算；分区维度（partDimension）用于按右式有数据的成员收窄范围
 */
public class Evaluator {

    private final String partDimension;
    private final RuleDto ruleDto;
    private final IModelCacheHelper modelCache;
    private final String[] dimensionNums;
    private final Dataset dataSet;
    private final Set<String> collect = new HashSet<>(16);

    public Evaluator(String partDimension, RuleDto ruleDto, IModelCacheHelper modelCache, String[] dimensionNums, Dataset dataSet) {
        this.partDimension = partDimension;
        this.ruleDto = ruleDto;
        this.modelCache = modelCache;
        this.dimensionNums = dimensionNums;
        this.dataSet = dataSet;
    }

    public void clearCollect() {
        collect.clear();
    }

    /** 右式成员引用（refMembers 取代范围中的维度）有数据的分区维度成员构成的范围；没有数据时为空 */
    public Map<String, Set<String>> collectRange(Map<String, Set<String>> range, Map<String, String> refMembers) {
        Map<String, Set<String>> query = new HashMap<>(range);
        refMembers.forEach((dim, member) -> query.put(dim, Collections.singleton(member)));
        for (BGCell cell : ShrekOlapServiceHelper.queryData(modelCache.getModelobj().getId(), dataSet.getId(), query)) {
            collect.add(cell.getMemberMap().get(partDimension));
        }
        if (collect.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, Set<String>> result = new HashMap<>(range);
        result.put(partDimension, new HashSet<>(collect));
        return result;
    }

    /** 单元格的值（上级成员为汇总值）；没有数据为 null */
    public BigDecimal getValue(Map<String, String> cell) {
        Map<String, Set<String>> query = new HashMap<>(cell.size());
        cell.forEach((dim, member) -> query.put(dim, Collections.singleton(member)));
        List<BGCell> cells = ShrekOlapServiceHelper.queryData(modelCache.getModelobj().getId(), dataSet.getId(), query);
        return cells.isEmpty() || cells.get(0).getValue() == null ? null : new BigDecimal(cells.get(0).getValue().toString());
    }

    /**
     * 范围内每个（未锁定的）单元格按公式计算，值有变化的单元格写入 cube 并返回；结果没有数据时删除该单元格
     */
    public List<BGCell> calc(Map<String, Set<String>> range, BinaryExpr expr, IDataLockChecker checker) {
        Map<String, Set<String>> members = new LinkedHashMap<>(dimensionNums.length);
        for (String dim : dimensionNums) {
            members.put(dim, range.getOrDefault(dim, Collections.emptySet()));
        }
        List<Map<String, String>> cells = CommonServiceHelper.buildDescartes(members);
        // 范围内原有的值一次取出（每个组合一个单元格，上级成员为汇总值），不逐个单元格查询
        Map<Map<String, String>, Object> olds = new HashMap<>(cells.size());
        for (BGCell stored : ShrekOlapServiceHelper.queryData(modelCache.getModelobj().getId(), dataSet.getId(), members)) {
            olds.put(stored.getMemberMap(), stored.getValue());
        }
        List<BGCell> changed = new ArrayList<>(cells.size());
        for (Map<String, String> cell : cells) {
            if (checker != null && checker.isLocked(cell)) {
                continue;
            }
            BigDecimal value = expr.evaluate(cell, this);
            Object stored = olds.get(cell);
            BigDecimal old = stored == null ? null : new BigDecimal(stored.toString());
            if (value == null ? old != null : old == null || value.compareTo(old) != 0) {
                changed.add(new BGCell(cell, value));
            }
        }
        if (!changed.isEmpty()) {
            ShrekOlapServiceHelper.saveData(modelCache.getModelobj().getId(), dataSet.getId(), changed);
        }
        return changed;
    }
}
