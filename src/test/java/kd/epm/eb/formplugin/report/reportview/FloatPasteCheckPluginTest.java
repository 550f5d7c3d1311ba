package kd.epm.eb.formplugin.report.reportview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.fix.FloatPasteInfo;

class FloatPasteCheckPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static int open(List<FloatPasteInfo> infos, String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/reports/floatpaste.json",
                "form", "eb_floatpastecheck", FloatPasteCheckPlugin.class.getName(), "param:modelid=1",
                "control:entryentity=EntryGrid", "control:pastvalue=TextEdit", "control:entryentity.deal=ComboEdit",
                "param:floatPasteInfos=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>(infos))));
        args.addAll(Arrays.asList(steps));
        return Host.run(args.toArray(new String[0]));
    }

    private static FloatPasteInfo paste(String cell, String value, int deal, String parent) {
        return new FloatPasteInfo(cell, value, "not found", deal, "Channel", 77L, parent, "B3");
    }

    @Test
    void unfoundMembersAreAddedUnderTheParentAndTheResultReturned() {
        assertEquals(0, open(Arrays.asList(paste("B3", "Retail", 1, "Channel"), paste("B4", "Web", 3, "Channel")),
                "click:btn_ok"));
        DynamicObject added = EntityStore.rows("epm_userdefinedmembertree").stream()
                .filter(m -> "Retail".equals(m.getString("name"))).findFirst().get();
        assertEquals("CH000008", added.getString("number"));
        assertEquals(300L, added.getLong("parent"));
        List<FloatPasteInfo> back = (List<FloatPasteInfo>) ObjectSerialUtil
                .deSerializedBytes((String) Host.lastView().getReturnData());
        assertEquals(1, back.size());
        assertEquals("CH000008", back.get(0).getNumber());
        assertTrue(HostLog.lines().contains("[close] eb_floatpastecheck"));
    }

    /** Opened from the report page on template 43 (area B3:D10 floats Channel, view 77); a stale report is refused. */
    @Test
    void anExistingMemberIsPickedFromTheFloatingDimensionsF7() {
        List<FloatPasteInfo> infos = Arrays.asList(paste("B3", "Retail", 3, "Channel"), paste("B4", "Onlne", 2, "Channel"));
        String plugin = "plugin:eb_report=" + FixReportProcess.class.getName();
        assertEquals(0, open(infos, plugin, "parent:eb_report", "parentparam:templateId=43", "param:reportVersion=\"1\"",
                "row:entryentity=1", "click:selectexist", "closed:cellF7=[301]", "click:btn_ok"));
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[form] eb_singlememberf7") && l.contains("viewId=77")
                && l.contains("cellF7")), String.join("\n", HostLog.lines()));
        assertTrue(HostLog.lines().contains("[value] entryentity[1].selectexist = Online C01"));
        List<FloatPasteInfo> back = (List<FloatPasteInfo>) ObjectSerialUtil
                .deSerializedBytes((String) Host.lastView().getReturnData());
        assertEquals("C01", back.get(0).getNumber());
        assertEquals(Long.valueOf(301), back.get(0).getSelectedId());
        reset();
        assertEquals(1, open(infos, plugin, "parent:eb_report", "parentparam:templateId=43", "param:reportVersion=\"7\"",
                "row:entryentity=1", "click:selectexist"));
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[exception]") && l.contains("父页面已经切换过报表")));
    }

    @Test
    void pickingWithoutTheReportPageIsRefused() {
        assertEquals(1, open(Arrays.asList(paste("B4", "Onlne", 2, "Channel")), "row:entryentity=0", "click:selectexist"));
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[exception]") && l.contains("父页面已关闭")));
    }

    @Test
    void okRefusesCellsLeftWithoutAMemberOrParent() {
        assertEquals(0, open(Arrays.asList(paste("B3", "Retail", 1, null), paste("B4", "Web", 2, "Channel")),
                "click:btn_ok"));
        String message = HostLog.lines().stream().filter(l -> l.startsWith("[message]")).findFirst().get();
        assertTrue(message.contains("B3") && message.contains("B4"), message);
        assertEquals(3, EntityStore.rows("epm_userdefinedmembertree").size());
    }

    @Test
    void cancelAsksFirstAndClosesOnYes() {
        assertEquals(0, open(Arrays.asList(paste("B3", "Retail", 1, "Channel")), "close", "confirm:close=Yes"));
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[confirm]")));
        assertTrue(HostLog.lines().contains("[close] eb_floatpastecheck"));
    }
}
