package kd.epm.eb.formplugin.rulebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class RuleBatchListPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static List<String> run(String... steps) {
        String[] head = {"--data", "src/test/resources/rules/model.json", "--data", "src/test/resources/rules/batches.json",
                "list", "eb_rulebatch", RuleBatchListPlugin.class.getName(),
                "param:" + RuleBatchListPageContextPojo.class.getName() + "=\"{\\\"modelIdLong\\\":1}\""};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        assertEquals(0, Host.run(args));
        return HostLog.lines();
    }

    /** The model's batches listed; new, open (link) and copy open the batch screen; a confirmed delete removes the batch and its member quotes. */
    @Test
    void listOpenCopyDelete() {
        List<String> lines = run("item:btn_add", "link:billlistap=0", "row:billlistap=1", "item:btn_copy", "row:billlistap=0",
                "item:btn_delete", "closed:btn_delete=\"{\\\"typeString\\\":\\\"btnok\\\"}\"");
        String form = "[form] eb_rulebatch MainNewTabPage params={" + OpenRuleBatchPojo.class.getName() + "=";
        assertTrue(lines.contains("[list] eb_rulebatch 2 rows"));
        assertTrue(lines.contains(form + "{\"modelIdLong\":1,\"ruleBatchIdLong\":null,\"typeString\":\"NEW\"}}"));
        assertTrue(lines.contains(form + "{\"modelIdLong\":null,\"ruleBatchIdLong\":72,\"typeString\":\"OPEN\"}}"));
        assertTrue(lines.contains(form + "{\"modelIdLong\":null,\"ruleBatchIdLong\":71,\"typeString\":\"COPY\"}}"));
        assertTrue(lines.contains("[deleted] eb_rulebatch 72"));
        assertTrue(lines.contains("[sql] delete from t_eb_memberquote where fresourcetype = ? and fresourceid in (?) [4, 72] -> 1 rows"));
        assertTrue(lines.contains("[success] 删除成功"));
    }

    /** Copy wants one selected batch, delete at least one. */
    @Test
    void copyAndDeleteWantASelection() {
        List<String> lines = run("item:btn_copy", "item:btn_delete");
        assertTrue(lines.contains("[tip] 请选择一条"));
        assertTrue(lines.contains("[tip] 请选择至少一条"));
    }
}
