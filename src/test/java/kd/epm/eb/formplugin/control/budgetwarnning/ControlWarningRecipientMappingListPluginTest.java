package kd.epm.eb.formplugin.control.budgetwarnning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.store.EntityStore;

class ControlWarningRecipientMappingListPluginTest {

    private static final String[] OPEN = {"--data", "src/test/resources/control/warning.json", "list",
        "bgc_recipientmapping", ControlWarningRecipientMappingListPlugin.class.getName(), "app:bgmd",
        "filtercolumn:model.name", "filtercolumn:businessmodel.name", "control:model=BasedataEdit:epm_model"};

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static int run(String... steps) {
        String[] args = new String[OPEN.length + steps.length];
        System.arraycopy(OPEN, 0, args, 0, OPEN.length);
        System.arraycopy(steps, 0, args, OPEN.length, steps.length);
        return Host.run(args);
    }

    private static String last() {
        List<String> lines = HostLog.lines();
        return lines.get(lines.size() - 1);
    }

    private static ListSelectedRowCollection rows() {
        return ((ListView) Host.lastView()).getBillList().getCurrentListAllRowCollection();
    }

    @Test
    void openListsTheDefaultMappingAndThoseOfTheChosenBusinessModel() {
        assertEquals(0, run());
        assertEquals(2, rows().size());
        assertEquals(600L, rows().get(0).getPrimaryKeyValue());
        assertEquals(601L, rows().get(1).getPrimaryKeyValue());
    }

    @Test
    void viewBailOrgOpensTheModelsBailOrgs() {
        assertEquals(0, run("item:viewbailorg"));
        assertEquals("[form] eb_bailorg_modify MainNewTabPage params={model=2}", last());
    }

    @Test
    void linkOpensTheMappingWithItsModelAndBusinessModel() {
        assertEquals(0, run("link:number=1"));
        assertEquals("[form] bgc_recipientmapping MainNewTabPage EDIT pk=601 params={KEY_BUSMODEL_ID=20, KEY_MODEL_ID=2}",
                last());
    }

    @Test
    void theDefaultMappingCannotBeModifiedOrDeleted() {
        assertEquals(0, run("row:billlistap=1", "item:bar_modify"));
        assertEquals(1, run("row:billlistap=0", "item:bar_delete"));
        assertEquals("[exception] kd.bos.exception.KDBizException: 默认方案不允许操作。", last());
    }

    @Test
    void pickingAModelInTheHeaderListsItsMappingsAndRemembersIt() {
        assertEquals(0, run("f7:model", "closed:model=3"));
        assertTrue(HostLog.lines().contains("[form] bos_listf7 MainNewTabPage list=epm_model "
                + "filter=[reporttype = '8', id in [2, 3]] params={noNeedDefaultQFilter=true} callback=model"));
        assertEquals(1, rows().size());
        assertEquals(3L, EntityStore.find("eb_userselect", 50L).getLong("model"));
    }
}
