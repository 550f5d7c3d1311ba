package kd.epm.eb.formplugin.ruleexec.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;

/** A rule case's rules generated: the chosen rule and the rules that read its results, in the order they must run. */
class RuleExecGenCaseTaskTest {

    private static final String DIR = "src/test/resources/rules/";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
        RuleCacheService.getInstance().clearCache(500L);
    }

    private static int run(String... extra) {
        String request = SerializationUtils.serializeToBase64(new RuleExecGenCaseRequest(900L, 1L, 500L, Collections.singletonList(802L)));
        String[] head = {"--data", DIR + "model.json", "--data", DIR + "rules.json"};
        String[] tail = {"task", RuleExecGenCaseTask.class.getName(), "{\"request\":\"" + request + "\"}"};
        String[] all = new String[head.length + extra.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(extra, 0, all, head.length, extra.length);
        System.arraycopy(tail, 0, all, head.length + extra.length, tail.length);
        return Host.run(all);
    }

    @Test
    void caseRulesGenerated() {
        assertEquals(0, run());
        DynamicObject ruleCase = EntityStore.find("eb_ruleexeccase", 900L);
        assertEquals("2", ruleCase.getString("updatestatus"));
        assertEquals("R02,R01", ruleCase.getDynamicObjectCollection("selectruleentity").stream()
                .map(row -> row.getDynamicObject("rulename").getString("number")).collect(Collectors.joining(",")));
    }

    /** Rules in a ring cannot be ordered: the case is marked failed. */
    @Test
    void ringMarksTheCaseFailed() {
        assertEquals(0, run("--data", DIR + "rules-cycle.json"));
        assertEquals("3", EntityStore.find("eb_ruleexeccase", 900L).getString("updatestatus"));
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[saved] eb_ruleexeccase 900")));
    }
}
