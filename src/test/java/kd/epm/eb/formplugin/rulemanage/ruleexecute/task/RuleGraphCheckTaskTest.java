package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;

/** The rule graph check: the cached graph of the enabled rules against the one their stored formulas give now. */
class RuleGraphCheckTaskTest {

    private static final String DIR = "src/test/resources/rules/";
    private static final String TASK = RuleGraphCheckTask.class.getName();

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
        RuleCacheService.getInstance().clearCache(500L);
    }

    /** R02 writes Cash, which R01 reads; once R01 is changed to read Cost, the cached graph differs from its formulas, so the model's managers hear of it. */
    @Test
    void rulesThatReferToEachOtherAreReported() {
        assertEquals(0, Host.run("--data", DIR + "model.json", "--data", DIR + "rules.json", "task", TASK, "{\"modelNumber\":\"M01\"}"));
        assertTrue(HostLog.lines().stream().noneMatch(l -> l.startsWith("[message]")));
        DynamicObject rule = EntityStore.find("eb_bizruleset", 801L);
        rule.set("formula", rule.getString("formula").replace("\"Cash\"", "\"Cost\""));
        EntityStore.save(rule);
        assertEquals(0, Host.run("task", TASK, "{\"modelNumber\":\"M01\"}"));
        assertTrue(HostLog.lines().contains("[message] to users [1]: 规则图检测告警 | 体系：M01,规则图出现问题,请升级规则依赖或联系管理员"));
    }

    /** Rules that depend on each other in a ring, and an unknown model, are refused. */
    @Test
    void cycleAndUnknownModelRefused() {
        assertEquals(1, Host.run("--data", DIR + "model.json", "--data", DIR + "rules.json", "--data", DIR + "rules-cycle.json",
                "task", TASK, "{\"modelNumber\":\"M01\"}"));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 业务规则之间存在循环依赖：[R01, R02, R04]"));
        assertEquals(1, Host.run("task", TASK, "{\"modelNumber\":\"M09\"}"));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 体系编码：M09不存在"));
    }
}
