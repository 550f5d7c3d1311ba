package kd.epm.eb.formplugin.adminmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class MntExecutePlanListPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static List<String> open(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/settings/mntplans.json", "list",
                "eb_mnt_executeplan", MntExecutePlanListPlugin.class.getName(), "param:model=1",
                "control:model=BasedataEdit:epm_model"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
        return HostLog.lines();
    }

    @Test
    void cancellingStopsTheScheduleAndLeavesAdminModeThenExecutingRestartsIt() {
        open("row:billlistap=0", "item:btn_cancel", "confirm:cancelCallBack=Yes");
        assertEquals("3", EntityStore.find("eb_mnt_executeplan", 90L).getString("status"));
        assertEquals("0", EntityStore.find("sch_schedule", 80L).getString("status"));
        assertEquals(" ", EntityStore.find("epm_model", 1L).getString("currentmode"));
        HostLog.clear();
        open("row:billlistap=0", "item:btn_cancel", "confirm:cancelCallBack=Yes", "row:billlistap=0",
                "item:btn_execute", "confirm:executeCallBack=Yes");
        assertEquals("0", EntityStore.find("eb_mnt_executeplan", 90L).getString("status"));
        assertEquals("1", EntityStore.find("sch_schedule", 80L).getString("status"));
    }

    @Test
    void onlyPlansInTheRightStateAreCancelledExecutedOrDeleted() {
        List<String> lines = open("item:btn_cancel", "row:billlistap=1", "item:btn_cancel", "item:btn_execute",
                "row:billlistap=0", "item:btn_delete", "row:billlistap=1", "item:btn_delete", "confirm:deleteCallBack=Yes");
        assertTrue(lines.contains("[tip] 请选择需要操作的数据"), lines.toString());
        assertTrue(lines.contains("[error] 仅计划、执行中的方案可撤销"));
        assertTrue(lines.contains("[error] 仅已撤销的方案可执行"));
        assertTrue(lines.contains("[error] 仅已撤销、完成的方案可删除"));
        assertNull(EntityStore.find("eb_mnt_executeplan", 93L));
    }
}
