package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.shrek.stub.Cell;
import kd.epm.shrek.stub.ShrekServer;

/** A rule case run by the schedule task: Sales = (Cash + Cost) * 2 computed on the cube for North. */
public class ExecuteRuleTaskTest {

    public static final String DIR = "src/test/resources/rules/";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        ShrekServer.get().clear();
        HostLog.clear();
        ModelCacheContext.remove();
        RuleCacheService.getInstance().clearCache(500L);
    }

    /** The cube's value of Account/North/period, null when it has none. */
    public static Object sales(String period) {
        return value("Sales", period);
    }

    private static Object value(String account, String period) {
        Map<String, List<String>> members = new HashMap<>();
        members.put("Account", Collections.singletonList(account));
        members.put("Entity", Collections.singletonList("North"));
        members.put("BudgetPeriod", Collections.singletonList(period));
        List<Cell> cells = ShrekServer.get().getCube("M01", "DS01").query(members);
        return cells.isEmpty() ? null : cells.get(0).getValue();
    }

    private static int run(String json, String... extra) {
        String[] head = {"--data", DIR + "model.json", "--data", DIR + "rules.json", "--data", DIR + "exec.json"};
        String[] all = Arrays.copyOf(head, head.length + extra.length + 3);
        System.arraycopy(extra, 0, all, head.length, extra.length);
        all[all.length - 3] = "task";
        all[all.length - 2] = ExecuteRuleTask.class.getName();
        all[all.length - 1] = json;
        return Host.run(all);
    }

    @Test
    void caseRulesWrittenToTheCube() {
        assertEquals(0, run("{\"modelNumber\":\"M01\",\"caseNumber\":\"C02\"}"));
        assertEquals(0, new BigDecimal("28").compareTo((BigDecimal) sales("M01")));
        assertNull(sales("M02"));
        assertEquals("2", EntityStore.rows("eb_rulecaselog").get(0).getString("status"));
    }

    /** A negated operand binds before the multiply: Sales = Cash * -2. */
    @Test
    void negatedOperandOfAMultiply() {
        assertEquals(0, run("{\"modelNumber\":\"M01\",\"caseNumber\":\"C02\"}", "--data", DIR + "negated.json"));
        assertEquals(0, new BigDecimal("-20").compareTo((BigDecimal) sales("M01")), String.valueOf(sales("M01")));
    }

    /** A rule whose right side is 0 clears its cells; the rules that read them (regenerated into the case) run after it: Cash = Cost clears Cash. */
    @Test
    void zeroRuleClearsCellsThenDependantsRun() {
        assertEquals(0, run("{\"modelNumber\":\"M01\",\"caseNumber\":\"C03\"}"));
        assertNull(value("Cost", "M01"));
        assertNull(value("Cash", "M01"));
        assertTrue(EntityStore.rows("eb_rulecaselogdetaill").stream().map(r -> r.getString("bizrule"))
                .collect(Collectors.joining(",")).startsWith("R05,R02,"));
    }

    /** A locked org and period is not written: the rule goes to the engine that skips locked cells. */
    @Test
    void lockedCellsKept() {
        assertEquals(0, run("{\"modelNumber\":\"M01\",\"caseNumber\":\"C02\"}", "--data", DIR + "lock.json"));
        assertNull(sales("M01"));
        assertTrue(EntityStore.rows("eb_rulecaselogdetaill").get(0).getString("detail").contains("部分数据被锁定"));
    }

    @Test
    void missingCaseRefused() {
        assertEquals(1, run("{\"modelNumber\":\"M01\"}"));
        assertEquals(1, run("{\"modelNumber\":\"M01\",\"caseNumber\":\"C99\"}"));
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[exception]") && l.contains("C99")));
    }

    /** A rule that reads the cells it writes (Cash = Cash + Cost) is recalculated once when Cost changes, not without end. */
    @Test
    void selfReadingRuleRecalculatedOnceByTheChain() throws Exception {
        for (String file : new String[]{"model.json", "exec.json", "selfread.json"}) {
            EntityStore.load(new String(Files.readAllBytes(Paths.get(DIR + file)), "UTF-8"));
        }
        Map<String, String> cost = new HashMap<>();
        cost.put("Account", "Cost");
        cost.put("Entity", "North");
        cost.put("BudgetPeriod", "M01");
        RuleExecutionService.getInstance().executeRuleChain(500L, 300L, 1L,
                Collections.singletonList(new BGCell(cost, new BigDecimal("4"))), RuleExecuteTypeEnum.REPEAT_CALC.getType());
        assertEquals(0, new BigDecimal("14").compareTo((BigDecimal) value("Cash", "M01")));
    }
}
