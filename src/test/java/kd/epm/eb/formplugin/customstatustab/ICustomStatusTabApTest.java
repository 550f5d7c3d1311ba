package kd.epm.eb.formplugin.customstatustab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class ICustomStatusTabApTest {

    private static final String TABS = "[{\"tabId\":\"t1\",\"tabName\":\"Plan\"},{\"tabId\":\"t2\",\"tabName\":\"Budget\"}]";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static int open(String... steps) {
        String[] args = new String[3 + steps.length];
        args[0] = "form";
        args[1] = "eb_statustabform";
        args[2] = StatusTabFormPlugin.class.getName();
        System.arraycopy(steps, 0, args, 3, steps.length);
        return Host.run(args);
    }

    @Test
    void theControlIsInitialisedAndReportsTheSelectedTab() {
        assertEquals(0, open("custom:statustab=statusTabAfterOperation:" + TABS + ";t1;initStatusTabs",
                "custom:statustab=statusTabSelected:t2"));
        List<String> lines = HostLog.lines();
        String init = lines.stream().filter(l -> l.startsWith("[control] statustab data")).findFirst().get();
        assertTrue(init.contains("\"frontMethod\":\"initStatusTabs\"") && init.contains("\"callbackEndMethod\":\"statusTabAfterOperation\"")
                && init.contains("\"tabStatusBackColor\":\"blue\",\"tabStatusName\":\"\""), init);
        assertEquals("[tip] Budget", lines.get(lines.size() - 1));
        assertEquals("true", Host.lastView().getPageCache().get("cache_initialize_statustab"));
    }

    @Test
    void aTabWithAnIdTakenAlreadyIsRefused() {
        assertEquals(1, open("custom:statustab=statusTabAfterOperation:" + TABS + ";t1;initStatusTabs",
                "custom:statustab=statusTabAddClick:"));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 存在相同id的页签项，请修改。"), HostLog.lines().toString());
    }
}
