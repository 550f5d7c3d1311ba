package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.task.ExecuteRuleTaskTest;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.shrek.stub.ShrekServer;

/** The rule cases screen: the model's cases listed, one picked, rules added to it, executed on the cube. */
public class ExecuteRuleCasePluginTest {

    private static final String DIR = ExecuteRuleTaskTest.DIR;

    @BeforeEach
    void reset() {
        EntityStore.clear();
        ShrekServer.get().clear();
        HostLog.clear();
        ModelCacheContext.remove();
        RuleCacheService.getInstance().clearCache(500L);
    }

    private static int open(String... steps) {
        String[] head = {"--data", DIR + "model.json", "--data", DIR + "rules.json", "--data", DIR + "exec.json", "--data", DIR + "cases.json",
                "list", "eb_executecase", ExecuteRuleCasePlugin.class.getName(),
                "param:kd.epm.eb.common.pojo.ExecuteRuleCasePojo={\"modelIdLong\":1,\"businessModelIdLong\":500}",
                "control:bizruleentity=EntryGrid", "control:dimensionentity=EntryGrid", "control:bizrule=BasedataEdit:eb_bizruleset",
                "control:businessmodel=BasedataEdit:eb_businessmodel", "control:bizmodellabel=Label", "control:descarteslabel=Label"};
        String[] all = Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        return Host.run(all);
    }

    private static boolean printed(String text) {
        return HostLog.lines().stream().anyMatch(l -> l.contains(text));
    }

    /** Case E01 (R04: Sales = (Cash + Cost) * 2 on period M01 only) picked and executed in the background: the Host
     * ends once the rule execution pool is done. */
    @Test
    void pickedCaseExecutedOnTheCube() {
        assertEquals(0, open("row:billlistap=0", "item:execute", "closed:execute=\"ok\""));
        assertTrue(printed("[form] eb_executeprogress"));
        assertEquals("2", EntityStore.rows("eb_executecaserecord").get(0).getString("executestatus"));
        assertEquals(0, new BigDecimal("28").compareTo((BigDecimal) ExecuteRuleTaskTest.sales("M01")));
        assertNull(ExecuteRuleTaskTest.sales("M02"));
    }

    /** Rules not yet in the case are offered; the one picked is added and saved with the case. */
    @Test
    void ruleAddedToCaseAndSaved() {
        assertEquals(0, open("row:billlistap=0", "item:select_rule",
                "closed:select_rule=\"{\\\"rowMapList\\\":[{\\\"fid\\\":\\\"801\\\"}],\\\"outputSelectRowIndexIntegerList\\\":[0]}\"", "item:savecase"));
        assertTrue(printed("\"fnumber\":\"R01\"") && printed("\"fnumber\":\"R03\"") && !printed("\"fnumber\":\"R04\""));
        assertEquals(2, EntityStore.find("eb_executecase", 950L).getDynamicObjectCollection("entryentity").size());
        assertTrue(printed("[success] 保存成功。"));
    }

    /** No case picked, or a case without enabled rules, is not executed. */
    @Test
    void executeRefused() {
        assertEquals(0, open("item:execute"));
        assertTrue(printed("请先选择方案再执行操作。"));
        HostLog.clear();
        assertEquals(0, open("row:billlistap=1", "item:execute"));
        assertTrue(printed("方案中没有启用的规则，无法执行。"));
        assertTrue(EntityStore.rows("eb_executecaserecord").isEmpty());
    }

    /** A case added from the name the case form returns; deleting is refused while the case runs, else it goes with its records. */
    @Test
    void caseAddedAndDeleted() {
        assertEquals(0, open("item:addcase", "closed:addcase={\"name\":\"新方案\",\"number\":\"E03\"}"));
        assertTrue(printed("[form] eb_bizruledimfilter"));
        assertTrue(EntityStore.rows("eb_executecase").stream().anyMatch(r -> "E03".equals(r.getString("number"))));
        DynamicObject running = BusinessDataServiceHelper.newDynamicObject("eb_executecaserecord");
        running.set("executecase", 950L);
        running.set("executestatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{running});
        // rows now: E03 (newest), E01 (950, running), E02 (951)
        assertEquals(0, open("row:billlistap=1", "item:deletecase", "confirm:deletecase=Yes", "row:billlistap=2", "item:deletecase", "confirm:deletecase=Yes"));
        assertTrue(printed("存在执行中的方案，删除失败。") && printed("[success] 删除成功。"));
        assertTrue(EntityStore.find("eb_executecase", 950L) != null && EntityStore.find("eb_executecase", 951L) == null);
    }

    /** Deleting the focused first rule of two leaves the second in the case. */
    @Test
    void deletedRuleRowLeavesTheNextOne() {
        assertEquals(0, open("row:billlistap=0", "item:select_rule",
                "closed:select_rule=\"{\\\"rowMapList\\\":[{\\\"fid\\\":\\\"801\\\"}],\\\"outputSelectRowIndexIntegerList\\\":[0]}\"",
                "row:bizruleentity=0", "item:delrow", "item:savecase"));
        DynamicObjectCollection rows = EntityStore.find("eb_executecase", 950L).getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals(801L, rows.get(0).getLong("bizrule.id"));
    }
}
