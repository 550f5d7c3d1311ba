package kd.epm.eb.formplugin.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

class CentralSplitBillWorkPluginTest {

    private static final String DATA = "src/test/resources/bills/centralsplit.json";
    private static final String PLUGIN = CentralSplitBillWorkPlugin.class.getName();

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /** At its node the bill is split: one decomposition bill for the node's scheme whose org is the bill's org or above. */
    @Test
    void billSplitAtItsNode() {
        assertEquals(0, Host.run("--data", DATA, "workflow", PLUGIN, "91", "split01", "{\"s1\":\"RS01\",\"s2\":\"RS02\"}"));
        assertTrue(HostLog.lines().contains("[workflow] " + PLUGIN + " notified at split01"));
        DynamicObject main = EntityStore.find("eb_centralappbill", 91L);
        assertEquals("0 true", main.getString("substatus") + " " + main.getBoolean("hassubitems"));
        List<String> subs = EntityStore.rows("eb_centralappbill").stream().filter(r -> r.getLong("parentid") == 91L)
                .map(r -> r.getString("billno") + " " + r.getLong("centralorg") + " " + r.getString("curnode") + " " + r.getString("billstatus"))
                .collect(Collectors.toList());
        assertEquals("[CAB-001-1 101 split01 A]", subs.toString());
    }

    /** A bill whose scheme gives its org no template, and a node whose schemes are unknown, are refused. */
    @Test
    void missingTemplateOrSchemeRefused() {
        assertEquals(1, Host.run("--data", DATA, "workflow", PLUGIN, "92", "split01"));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 找不到对应的模板，请检查。"));
        assertEquals(1, Host.run("workflow", PLUGIN, "91", "split01", "{\"s1\":\"RS09\"}"));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 找不到对应的归口方案，请检查归口方案编码配置是否正确。"));
    }
}
