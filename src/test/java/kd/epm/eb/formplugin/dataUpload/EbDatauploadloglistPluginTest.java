package kd.epm.eb.formplugin.dataUpload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

class EbDatauploadloglistPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.remove();
        HostLog.clear();
    }

    /** The upload log lists the model's logs (through its own data provider) under the entity tree. */
    @Test
    void logsAreListedUnderTheEntityTree() {
        assertEquals(0, Host.run("--data", "src/test/resources/integration/uploadlog.json", "list", "eb_datauploadlog",
                EbDatauploadloglistPlugin.class.getName(), "control:modelbd=BasedataEdit:epm_model", "control:searchap=Search",
                "control:treeviewap=TreeView", "param:model=1"));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[value] modelbd = epm_model(1)"), out);
        assertTrue(out.contains("[tree] treeviewap node 101 \"全部\" (2 nodes)"), out);
        assertTrue(out.endsWith("[list] eb_datauploadlog 1 rows"), out);
    }
}
