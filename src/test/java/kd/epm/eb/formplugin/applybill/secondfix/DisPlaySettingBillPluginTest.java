package kd.epm.eb.formplugin.applybill.secondfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.IPageCache;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class DisPlaySettingBillPluginTest {

    /** The display choices are offered; a change is sent to the bill, the choice returned and kept by the bill. */
    @Test
    void displaySettingChosen() {
        EntityStore.clear();
        HostLog.clear();
        assertEquals(0, Host.run("--data", "src/test/resources/bills/applybills.json", "form", "eb_displaysetting",
                DisPlaySettingBillPlugin.class.getName(), "app:eb", "param:bill_type=\"1\"", "param:memberShowType=\"1\"",
                "control:defaultshowsetting=ComboEdit", "set:defaultshowsetting=\"2\"", "click:btn_buttonap"));
        assertTrue(HostLog.lines().contains("[combo] defaultshowsetting items [0=显示维度成员名称, 1=显示维度成员编码, 2=显示维度成员名称和编码]"));
        assertTrue(HostLog.lines().contains("[return] 2"));
        IPageCache parent = Host.lastView().getParentView().getPageCache();
        assertEquals("2", parent.get("memberShowType"));
        assertTrue(parent.get("subpage_command").contains("\"method\":\"updatMemberShowType\""), parent.get("subpage_command"));
        assertEquals(comboItemShowType.WDNAME_NUMBER.getValue(), comboItemShowType.getEnumByValue("2").getValue());
    }
}
