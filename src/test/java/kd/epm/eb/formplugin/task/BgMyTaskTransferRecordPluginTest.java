package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class BgMyTaskTransferRecordPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static List<String> open(String extraData, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/settings/transfer.json"));
        if (extraData != null) {
            args.addAll(Arrays.asList("--data", extraData));
        }
        args.addAll(Arrays.asList("form", "eb_tasktransferrecord", BgMyTaskTransferRecordPlugin.class.getName(), "pk:30",
                "control:userpic=Image", "control:lab_phone=Label", "control:lab_dept=Label", "control:lab_company=Label",
                "control:lab_position=Label"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
        return HostLog.lines();
    }

    private static long executor(String entity, long id) {
        DynamicObject row = EntityStore.find(entity, id);
        assertEquals(1, row.getDynamicObjectCollection("executors").size());
        return row.getDynamicObjectCollection("executors").get(0).getLong("fbasedataid_id");
    }

    @Test
    void agreeingHandsTheTasksToTheNewExecutor() {
        List<String> lines = open(null, "item:btn_audit");
        assertTrue(lines.contains("[text] lab_company = Company"), lines.toString());
        assertTrue(lines.contains("[success] 同意成功。"), lines.toString());
        assertEquals(3L, executor("eb_taskprocess", 40L));
        assertEquals(3L, executor("eb_taskdecompose", 50L));
        assertEquals(3L, executor("eb_taskdispatch", 60L));
        assertEquals(3L, EntityStore.find("eb_approvebill", 70L).getLong("executor"));
        assertEquals("B", EntityStore.find("eb_tasktransferrecord", 30L).getString("billstatus"));
    }

    @Test
    void aChangedExecutorIsConfirmedAndARejectionKeepsTheExecutors() {
        List<String> lines = open("src/test/resources/settings/transfer-changed.json", "item:btn_audit",
                "item:btn_unaudit", "closed:reject_callback=\"Too late\"");
        assertTrue(lines.contains("[confirm] 任务：Budget task-Finance，执行人已变更，无法转交。 [OKCancel] callback=pass_confirm"));
        assertTrue(lines.contains("[success] 驳回成功。"), lines.toString());
        assertEquals("C", EntityStore.find("eb_tasktransferrecord", 30L).getString("billstatus"));
        assertEquals(2L, executor("eb_taskdecompose", 50L));
    }

    /** Rows for two tasks in two orgs: only their own task processes change hands, not a task in the other row's org. */
    @Test
    void agreeingLeavesOtherTaskOrgPairs() {
        List<String> lines = open("src/test/resources/settings/transfer-two-tasks.json", "item:btn_audit");
        assertTrue(lines.contains("[success] 同意成功。"), lines.toString());
        assertEquals(3L, executor("eb_taskprocess", 40L));
        assertEquals(3L, executor("eb_taskprocess", 42L));
        assertEquals(2L, executor("eb_taskprocess", 41L));
    }
}
