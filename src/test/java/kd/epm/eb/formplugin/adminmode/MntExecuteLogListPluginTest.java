package kd.epm.eb.formplugin.adminmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.store.EntityStore;

class MntExecuteLogListPluginTest {

    private static final String[] OPEN = {"--data", "src/test/resources/settings/mntlog.json", "list",
        "eb_mnt_executelog:eb_mnt_executeloglist", MntExecuteLogListPlugin.class.getName(), "app:eb",
        "control:model=BasedataEdit:epm_model"};

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static ListSelectedRowCollection rows(String... steps) {
        String[] args = new String[OPEN.length + steps.length];
        System.arraycopy(OPEN, 0, args, 0, OPEN.length);
        System.arraycopy(steps, 0, args, OPEN.length, steps.length);
        assertEquals(0, Host.run(args));
        return ((ListView) Host.lastView()).getBillList().getCurrentListAllRowCollection();
    }

    @Test
    void openListsTheLastModelsLogWithChannelsAndResults() {
        ListSelectedRowCollection rows = rows();
        assertEquals(2, rows.size());
        Map<String, Object> notice = rows.get(0).getDataMap();
        assertEquals(200L, rows.get(0).getPrimaryKeyValue());
        assertEquals("主题：Closing;\\n正文：Budget closes Friday;", notice.get("content"));
        assertEquals("消息中心；", notice.get("channel"));
        assertNull(notice.get("mntscheme"));
        assertEquals("失败", notice.get("reason"));
        Map<String, Object> popup = rows.get(1).getDataMap();
        assertEquals("弹窗；", popup.get("channel"));
        assertEquals("成功", popup.get("reason"));
    }

    @Test
    void pickingAnotherModelListsItsLogAndRemembersIt() {
        ListSelectedRowCollection rows = rows("f7:model", "closed:model=2");
        assertEquals(1, rows.size());
        assertEquals(202L, rows.get(0).getPrimaryKeyValue());
        assertEquals("弹窗；", rows.get(0).getDataMap().get("channel"));
        assertEquals(2L, EntityStore.find("eb_userselect", 50L).getLong("model"));
        assertEquals(true, HostLog.lines().stream().anyMatch(l -> l.startsWith("[form] bos_listf7")
                && l.contains("reporttype = '2', id in [1, 2]")));
    }
}
