package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.store.EntityStore;

class ControlVersionListPluginTest {

    private static final String[] OPEN = {"--data", "src/test/resources/control/controlversion.json", "list",
        "eb_controlversion:eb_versioncontrollist", ControlVersionListPlugin.class.getName(), "app:eb"};

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static List<String> run(String... steps) {
        String[] args = new String[OPEN.length + steps.length];
        System.arraycopy(OPEN, 0, args, 0, OPEN.length);
        System.arraycopy(steps, 0, args, OPEN.length, steps.length);
        assertEquals(0, Host.run(args));
        return HostLog.lines();
    }

    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }

    @Test
    void openListsTheVersionsOfTheAppsModels() {
        run();
        assertEquals(2, ((ListView) Host.lastView()).getBillList().getCurrentListAllRowCollection().size());
    }

    @Test
    void addOpensANewVersionOfTheUsersModel() {
        assertEquals("[form] eb_controlversion Modal params={KEY_MODEL_ID=2} callback=closerefreshkey",
                last(run("item:baritem_add")));
    }

    @Test
    void alterNeedsARowAndOpensIt() {
        List<String> lines = run("item:baritem_alter", "row:billlistap=0", "item:baritem_alter");
        assertTrue(lines.contains("[tip] 请先选择一条记录。"), lines.toString());
        assertEquals("[form] eb_controlversion Modal pk=300 EDIT params={KEY_MODEL_ID=1, model=1} callback=closerefreshkey",
                last(lines));
    }

    @Test
    void linkOpensTheClickedVersion() {
        assertEquals("[form] eb_controlversion Modal pk=301 EDIT params={KEY_MODEL_ID=2, model=2} callback=closerefreshkey",
                last(run("row:billlistap=0", "link:number=1")));
    }

    @Test
    void deleteAfterConfirmation() {
        List<String> lines = run("row:billlistap=1", "item:baritem_delete", "confirm:delete=Yes");
        assertTrue(lines.contains("[confirm] 是否删除选择的记录 [OKCancel] callback=delete"), lines.toString());
        assertTrue(lines.contains("[deleted] eb_controlversion 301"), lines.toString());
        assertNull(EntityStore.find("eb_controlversion", 301L));
    }

    @Test
    void deleteIsRefusedWhileTheModelHasControlRecords() {
        DB.execute(DBRoute.of("eb"), "insert into t_eb_bgcontrolrecord (fid, fmodelid) values (9001, 1)");
        try {
            List<String> lines = run("row:billlistap=0", "item:baritem_delete", "confirm:delete=Yes");
            assertTrue(lines.contains("[operation] failed: 共1张单据，成功0条，失败1条 | 体系“Model 1”已存在控制记录，无法删除"),
                    lines.toString());
            assertNotNull(EntityStore.find("eb_controlversion", 300L));
        } finally {
            DB.execute(DBRoute.of("eb"), "delete from t_eb_bgcontrolrecord where fid = 9001");
        }
    }

    @Test
    void savedVersionOverlappingOthersIsReported() {
        assertEquals("[message] 已存在别的业务模型的预算版本的生效时间段重合，请检查！ | CV09、CV10",
                last(run("item:baritem_add", "closed:closerefreshkey=[\"CV09\",\"CV10\"]")));
    }
}
