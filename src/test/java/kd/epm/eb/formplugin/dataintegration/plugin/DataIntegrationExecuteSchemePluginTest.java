package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class DataIntegrationExecuteSchemePluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** An execute scheme is saved under its parent; a number or name already used in the model is refused. */
    @Test
    void executeSchemeSavedAndDuplicatesRefused() {
        assertEquals(0, Host.run("--data", "src/test/resources/integration/exescheme.json", "form", "eb_integration_exescheme",
                DataIntegrationExecuteSchemePlugin.class.getName(), "param:model=1", "param:type=\"1\"", "param:parent=60",
                "param:parentName=All", "set:number=\"DAILY\"", "set:name=Monthly", "op:save", "set:number=\"MONTHLY\"",
                "set:name=Daily", "op:save", "set:name=Monthly", "op:save"));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[value] nodetype = 1") && out.contains("[value] parentshow = All"), out);
        assertTrue(out.contains("[tip] 该体系下已存在此编码，请修改后重试。"), out);
        assertTrue(out.contains("[tip] 该体系下已存在此名称，请修改后重试。"), out);
        assertTrue(out.contains("[saved] eb_integration_exescheme"), out);
    }
}
