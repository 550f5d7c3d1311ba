package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;

/**
 * 一次规则方案执行共用的上下文：模型缓存、维度视图、成员属性、变量值、锁定校验器、执行参数与偏移引用的后续规则
 */
public class RuleExecContext {

    private final IModelCacheHelper modelCache;
    private final Map<String, Long> viewMap;
    private final MemberPropCache memberPropCache;
    private final Map<String, Map<String, Set<String>>> varValues;
    private final IDataLockChecker checker;
    private final ExecuteRuleConfig execConfig;
    private final Map<String, Set<String>> offSuccessorMap;
    /** 是否把变动的数据推送给依赖计算 */
    private boolean pushRuleExecution;

    public RuleExecContext(IModelCacheHelper modelCache, Map<String, Long> viewMap, MemberPropCache memberPropCache,
                           Map<String, Map<String, Set<String>>> varValues, IDataLockChecker checker,
                           ExecuteRuleConfig execConfig, Map<String, Set<String>> offSuccessorMap) {
        this.modelCache = modelCache;
        this.viewMap = viewMap;
        this.memberPropCache = memberPropCache;
        this.varValues = varValues;
        this.checker = checker;
        this.execConfig = execConfig;
        this.offSuccessorMap = offSuccessorMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public Map<String, Map<String, Set<String>>> getVarValues() {
        return varValues;
    }

    public IDataLockChecker getChecker() {
        return checker;
    }

    public ExecuteRuleConfig getExecConfig() {
        return execConfig;
    }

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }

    public boolean isPushRuleExecution() {
        return pushRuleExecution;
    }

    public void setPushRuleExecution(boolean pushRuleExecution) {
        this.pushRuleExecution = pushRuleExecution;
    }
}
