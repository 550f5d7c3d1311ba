package kd.epm.eb.formplugin.control.budgetwarnning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class ControlWarningDataSourcePluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    @Test
    void enabledSchemesOfTheFilterWarnOneMessagePerOrg() {
        assertEquals(0, run("{\"entity\": \"bgc_controlwarnningscheme\", \"name\": \"Daily\", \"logid\": 7,"
                + " \"filter\": [{\"field\": \"model.number\", \"compare\": \"=\", \"value\": \"M02\"}],"
                + " \"formula\": \"number = 'WS01'\", \"pubnumbers\": [\"pub1\", \"systempubacc\"]}"));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[warn] 2 rows"), lines.toString());
        assertEquals(2, EntityStore.rows("bgc_warningrecord").size());
        Object id = EntityStore.rows("bgc_warningrecord").get(0).getPkValue();
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[warn] message appId=bgc&formId=bgc_warning_layout&warningid=" + id + " ")));
        assertTrue(lines.contains("[warn] account systempubacc"));
    }

    @Test
    void mergedMessagesAndOtherEntitiesAreRefused() {
        String filter = "\"filter\": [{\"field\": \"number\", \"compare\": \"=\", \"value\": \"WS01\"}]";
        assertEquals(1, run("{\"entity\": \"bgc_controlwarnningscheme\", \"merge\": true, " + filter + "}"));
        assertTrue(HostLog.lines().get(HostLog.lines().size() - 1).contains("预算控制预警平台不支持合并消息发送"));
        assertEquals(1, run("{\"entity\": \"eb_other\", " + filter + "}"));
        assertTrue(HostLog.lines().get(HostLog.lines().size() - 1).contains("bgc_controlwarnningscheme"));
    }

    private static int run(String json) {
        return Host.run("--data", "src/test/resources/control/warning.json", "warn", ControlWarningDataSourcePlugin.class.getName(),
                ControlWarningMessageHandlerPlugin.class.getName(), json);
    }
}
