package kd.epm.eb.formplugin.control.controlprocess.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.store.EntityStore;

class ControlProcessListPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    @Test
    void processesListedByNumberWithTheirOrgsAndALinkOpensOne() {
        List<String> lines = run("row:billlistap=0", "link:org=0");
        ListSelectedRowCollection rows = ((ListView) Host.lastView()).getBillList().getCurrentListAllRowCollection();
        assertEquals("P01", rows.get(0).getNumber());
        assertEquals("Org 1,Org 2", rows.get(0).getDataMap().get("org"));
        assertTrue(lines.contains("[form] eb_ruleallotorginfo Modal params={orgIds=[1, 2]}"), lines.toString());
        assertEquals("[form] eb_bgcontrolprocess MainNewTabPage EDIT pk=10", lines.get(lines.size() - 1));
    }

    @Test
    void enablingNeedsASelectionThenRegistersTheBills() {
        List<String> lines = run("item:barenable", "row:billlistap=0", "item:barenable");
        assertTrue(lines.contains("[tip] 请至少选择一条记录"), lines.toString());
        assertTrue(lines.contains("[success] 启用成功"));
        assertEquals(2, EntityStore.rows("eb_opbizrule").size());
    }

    @Test
    void deletingAnEntryRowKeepsTheProcessWithItsOtherBills() {
        run("row:billlistap=1", "item:bardelete", "confirm:doDelete=Yes");
        DynamicObjectCollection bills = EntityStore.find("eb_bgcontrolprocess", 10L)
                .getDynamicObjectCollection("entryentity");
        assertEquals(1, bills.size());
        assertEquals("ap_bill", bills.get(0).getString("bill.number"));
    }

    private static List<String> run(String... steps) {
        String[] args = {"--data", "src/test/resources/control/controlprocess.json", "list", "eb_bgcontrolprocess",
                ControlProcessListPlugin.class.getName()};
        String[] all = new String[args.length + steps.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        assertEquals(0, Host.run(all));
        return HostLog.lines();
    }
}
