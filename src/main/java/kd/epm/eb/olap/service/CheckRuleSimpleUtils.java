package kd.epm.eb.olap.service;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;

/**
 * 规则执行前的检查：执行范围的锁定情况（按组织与期间），以及规则是否为简单规则（右式只引用主维度成员）
 */
public class CheckRuleSimpleUtils {

    public static CheckResult check(IModelCacheHelper modelCache, RuleDto ruleDto, Map<String, Set<String>> range,
                                    IDataLockChecker checker, boolean checkLock) {
        if (checkLock && checker != null) {
            String entityDim = SysDimensionEnum.Entity.getNumber();
            String periodDim = SysDimensionEnum.BudgetPeriod.getNumber();
            int locked = 0;
            int total = 0;
            Map<String, String> cell = new java.util.HashMap<>(2);
            for (String entity : range.getOrDefault(entityDim, java.util.Collections.singleton(null))) {
                for (String period : range.getOrDefault(periodDim, java.util.Collections.singleton(null))) {
                    cell.put(entityDim, entity);
                    cell.put(periodDim, period);
                    total++;
                    locked += checker.isLocked(cell) ? 1 : 0;
                }
            }
            if (locked > 0) {
                return locked == total ? CheckResult.AllDataLock : CheckResult.PartDataLock;
            }
        }
        return ruleDto.getRightPageMembers().isEmpty() ? CheckResult.OlapCalc : CheckResult.AlgoCalc;
    }
}
