package kd.epm.eb.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class DispatchServiceTestPluginTest {

    private static final String PLUGIN = DispatchServiceTestPlugin.class.getName();
    private static final String DATA = new File("src/test/resources/orgs.json").getPath();

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    @Test
    void invokeShowsTheServiceResultAsTip() {
        int code = Host.run("--data", DATA, "form", "eb_dispatchtest", PLUGIN, "set:cloudid=bos", "set:appid=bos",
                "set:servicename=OrgUnitService", "set:methodname=getCompanyfromOrg", "set:paras=2", "click:invoke");
        assertEquals(0, code);
        String tip = lastLine("[tip] ");
        assertTrue(tip.contains("\"number\":\"G01\"") && tip.contains("\"id\":1"), tip);
    }

    @Test
    void unknownServiceFailsTheClick() {
        int code = Host.run("form", "eb_dispatchtest", PLUGIN, "set:cloudid=epm", "set:appid=eb",
                "set:servicename=NoSuchService", "set:methodname=run", "click:invoke");
        assertEquals(1, code);
        assertTrue(lastLine("[exception] ").contains("NoSuchService"));
    }

    private static String lastLine(String prefix) {
        List<String> lines = HostLog.lines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(prefix)) {
                return lines.get(i);
            }
        }
        throw new AssertionError("no line " + prefix + " in " + lines);
    }
}
