package kd.epm.eb.olap.impl.bizrule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 按业务模型缓存业务规则（eb_bizruleset，业务模型为 bizctrlrange，启用状态 status 为 1）
 */
public class RuleCacheService {

    private static final Log log = LogFactory.getLog(RuleCacheService.class);

    private static final RuleCacheService INSTANCE = new RuleCacheService();

    private final Map<Long, RuleCacheContext> cache = new ConcurrentHashMap<>(16);

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }

    public RuleCacheContext listRuleFromLocalCache(Long bizModelId) {
        return cache.computeIfAbsent(bizModelId, this::load);
    }

    public void clearCache(Long bizModelId) {
        cache.remove(bizModelId);
    }

    private RuleCacheContext load(Long bizModelId) {
        List<RuleDto> rules = RuleService.getInstance().listRule(bizModelId, null, null);
        log.info("load rules of business model " + bizModelId + ": " + rules.size());
        return new RuleCacheContext(rules);
    }
}
