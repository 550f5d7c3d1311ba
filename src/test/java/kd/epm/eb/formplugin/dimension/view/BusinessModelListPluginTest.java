package kd.epm.eb.formplugin.dimension.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class BusinessModelListPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static void list(String... steps) {
        String[] head = {"--data", "src/test/resources/dimensions/model.json", "list", "eb_businessmodel",
            BusinessModelListPlugin.class.getName(), "control:model=BasedataEdit:epm_model"};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        assertEquals(0, Host.run(args));
    }

    @Test
    void theModelsBusinessModelsAreListedAndALinkOpensOne() {
        list("set:model=@epm_model:1", "link:number=0");
        assertTrue(HostLog.lines().contains("[list] eb_businessmodel 2 rows"));
        assertTrue(HostLog.lines().contains("[form] eb_businessmodel MainNewTabPage EDIT pk=400"));
    }

    @Test
    void refusals() {
        list("item:add", "set:model=@epm_model:1", "item:delete", "row:billlistap=0", "item:delete");
        assertTrue(HostLog.lines().contains("[tip] 请选择体系"));
        assertTrue(HostLog.lines().contains("[tip] 请选择一行数据"));
        assertTrue(HostLog.lines().contains("[tip] 所选业务模型已被数据集引用，不允许删除。"));
    }
}
