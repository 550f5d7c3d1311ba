package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

class DataIntegrationQueryListPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /** The saved query conditions are listed with their schemes and range; schedule and default act on the selected
     *  row only, and refuse without one; the range link shows the whole range. */
    @Test
    void savedConditionsListedAndSetOnTheSelectedRow() {
        assertEquals(0, Host.run("--data", "src/test/resources/integration/execute.json", "list", "eb_integration_query",
                DataIntegrationQueryListPlugin.class.getName(), "param:modelId=1", "item:bar_scheduleenable", "item:bar_defaultshow",
                "row:billlistap=0", "item:bar_scheduleenable", "item:bar_defaultshow", "link:execjsonshow=0"));
        Map<String, Object> row = ((ListView) Host.lastView()).getBillList().getCurrentListAllRowCollection().get(0).getDataMap();
        assertEquals("EAS import", row.get("insshowstr"));
        assertEquals("Entity: Group的所有下级（含自身）", row.get("execjsonshow"));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[error] 请选择需要设置的数据。") && out.contains("[error] 请选择一条数据。"), out);
        assertTrue(out.contains("[message] 执行范围 | Entity: Group的所有下级（含自身）"), out);
        assertTrue(out.contains("set fschedulestatus='1',fmodifydatefield=? where fid in(?) [") && out.contains("where fid=? x1 -> 1 rows"), out);
    }
}
