package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class DataIntegrationLogListPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** A run's log shows its execute range, and its failure count opens the failed rows of that run. */
    @Test
    void logShowsRangeAndOpensFailedRows() {
        assertEquals(0, Host.run("--data", "src/test/resources/integration/logs.json", "list", "eb_integration_log",
                DataIntegrationLogListPlugin.class.getName(), "link:scope=0", "link:failcount=0"));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[message] 执行范围 | Entity: E00 and descendants; Account: A01"), out);
        assertTrue(out.contains("list=eb_integration_logdet filter=[logId = 7, failmsg != ''] params={logId=7}"), out);
    }
}
