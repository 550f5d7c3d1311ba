package kd.epm.eb.formplugin.control.budgetwarnning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.store.EntityStore;

class WarnningSchemeListPluginTest {

    private static final String PLUGIN = WarnningSchemeListPlugin.class.getName();

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static int run(String app, String... steps) {
        String[] head = {"--data", "src/test/resources/control/warning.json", "list", "bgc_controlwarnningscheme", PLUGIN,
            "app:" + app, "filtercolumn:model.name", "filtercolumn:businessmodel.name"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Host.run(args);
    }

    private static List<String> lines() {
        return HostLog.lines();
    }

    @Test
    void openShowsTheSchemesWithTheirWarnedEntities() {
        assertEquals(0, run("bgmd"));
        ListSelectedRowCollection rows = ((ListView) Host.lastView()).getBillList().getCurrentListAllRowCollection();
        assertEquals(2, rows.size());
        assertEquals("Head office_所有下级（含自身）,Branch_仅自身", rows.get(0).getDataMap().get("showwarnningentity"));
        assertEquals("Branch_仅自身", rows.get(1).getDataMap().get("showwarnningentity"));
    }

    @Test
    void noModelsShowsNoSchemes() {
        assertEquals(0, run("bgc"));
        assertEquals("[list] bgc_controlwarnningscheme 0 rows", lines().get(lines().size() - 1));
    }

    @Test
    void disableAndEnableWriteTheStatus() {
        assertEquals(0, run("bgmd", "row:billlistap=0", "op:disable=disable"));
        assertFalse(EntityStore.find("bgc_controlwarnningscheme", 500L).getBoolean("status"));
        reset();
        assertEquals(0, run("bgmd", "row:billlistap=1", "op:enable=enable"));
        assertTrue(EntityStore.find("bgc_controlwarnningscheme", 501L).getBoolean("status"));
    }

    @Test
    void deleteRemovesOnlyDisabledSchemes() {
        assertEquals(0, run("bgmd", "row:billlistap=0", "op:delete=delete"));
        assertTrue(lines().contains("[operation] failed: 共1张条数据，成功0条，失败1条 | WS01方案删除失败，启用的方案不允许删除。"),
                lines().toString());
        assertNotNull(EntityStore.find("bgc_controlwarnningscheme", 500L));
        reset();
        assertEquals(0, run("bgmd", "row:billlistap=1", "op:delete=delete"));
        assertTrue(lines().contains("[success] 删除成功"), lines().toString());
        assertNull(EntityStore.find("bgc_controlwarnningscheme", 501L));
    }

    @Test
    void modifyNeedsOneSelectedScheme() {
        assertEquals(1, run("bgmd", "item:modify"));
        assertEquals("[exception] kd.bos.exception.KDBizException: 请选择一条数据进行编辑。", lines().get(lines().size() - 1));
    }
}
