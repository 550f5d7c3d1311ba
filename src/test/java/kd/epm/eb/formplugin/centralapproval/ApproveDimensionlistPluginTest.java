package kd.epm.eb.formplugin.centralapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class ApproveDimensionlistPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static void run(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/lists/models.json", "list",
                "eb_adjustdimension", ApproveDimensionlistPlugin.class.getName(), "control:model=BasedataEdit"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])), HostLog.lines().toString());
    }

    private static List<Object> listIds() {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow r : ((ListView) Host.lastView()).getBillList().getCurrentListAllRowCollection()) {
            ids.add(r.getPrimaryKeyValue());
        }
        return ids;
    }

    /** The list opens on the user's first model and shows its adjustment dimensions, not the presets, newest first. */
    @Test
    void opensOnTheFirstModelWithoutPresets() {
        run();
        assertTrue(HostLog.lines().contains("[value] model = epm_model(1)"));
        assertEquals(Arrays.asList(42L, 41L), listIds());
    }

    @Test
    void newOpensTheEditFormOfTheModel() {
        run("item:newadd");
        assertTrue(HostLog.lines().contains("[form] eb_adjustdimension MainNewTabPage params={model=1} callback=add_retuen"));
    }

    /** Delete wants a selected row, asks, then deletes it and says so. */
    @Test
    void deleteAsksThenDeletesTheSelectedRow() {
        run("item:delete", "row:billlistap=1", "item:delete", "confirm:delete_comfirm=Yes");
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[tip] 请选择一行数据。"));
        assertTrue(lines.contains("[confirm] 将会删除所选调整维度，是否继续删除？ [OKCancel] callback=delete_comfirm"));
        assertTrue(lines.contains("[success] 删除成功"));
        assertNull(EntityStore.find("eb_adjustdimension", 41L));
        assertEquals(Arrays.asList(42L), listIds());
    }

    @Test
    void defaultOpensThePresetDialog() {
        run("item:default");
        assertTrue(HostLog.lines().contains("[form] eb_fltadjustmentdimens Modal params={model=1} callback=add_retuen"));
    }

    @Test
    void numberLinkOpensTheRowForEditing() {
        run("link:number=0");
        assertTrue(HostLog.lines().contains("[form] eb_adjustdimension MainNewTabPage EDIT pk=42"));
    }

    /** Picking another model lists its rows and remembers the choice. */
    @Test
    void changingTheModelListsItsRows() {
        run("set:model=@epm_model:2");
        assertEquals(Arrays.asList(44L), listIds());
        assertTrue(QueryServiceHelper.exists("eb_userselect", new QFilter[]{new QFilter("model", "=", 2L)}));
    }
}
