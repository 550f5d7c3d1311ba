package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;

class ReportPreparationListPluginTest {

    private static final String CELL = cell("E01", "450");

    /** The spread's change of an org's cost budget */
    private static String cell(String org, String value) {
        return "custom:spreadap=updateValue:[{\"Entity\":\"" + org + "\",\"Account\":\"A02\",\"Scenario\":\"Budget\",\"value\":" + value + "}]";
    }

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static void open(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/reports/diffanalyze.json",
                "--data", "src/test/resources/reports/preparation.json", "form", "eb_reportpreparation",
                ReportPreparationListPlugin.class.getName(), "param:KEY_MODEL_ID=1"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
    }

    private static DynamicObjectCollection rows() {
        return Host.lastView().getModel().getEntryEntity("billlist_entity");
    }

    /** The cube's cost budget of an org */
    private static String costBudget(String org) {
        Map<String, List<String>> members = new HashMap<>();
        members.put("Entity", Collections.singletonList(org));
        members.put("Account", Collections.singletonList("A02"));
        members.put("Scenario", Collections.singletonList("Budget"));
        List<BGCell> cells = ShrekOlapServiceHelper.queryData(1L, 5L, members);
        return cells.isEmpty() ? null : String.valueOf(cells.get(0).getValue());
    }

    /** Opened on a scheme assignment, the org picked lists its reports in the scheme's template order; commit takes the one ticked. */
    @Test
    void commitTakesTheReportTickedInTheListOfTheOrgPicked() {
        open("default:schemeassign=@eb_schemeassign:71", "item:commit", "node:orgtree=102", "row:billlist_entity=1",
                "item:commit");
        assertTrue(HostLog.lines().contains("[tip] 请选择报表。"));
        assertEquals("T02", rows().get(0).getString("reportnumber"));
        assertEquals("编制中", rows().get(0).getString("status"));
        assertEquals("2026-12-02 09:00:00", rows().get(0).getString("modifydate"));
        assertEquals("T01", rows().get(1).getString("reportnumber"));
        assertEquals("未编制", rows().get(1).getString("status"));
        ApproveBillSubMitInfo info = (ApproveBillSubMitInfo) ObjectSerialUtil.deSerializedBytes(
                Host.lastView().getPageCache().get("commitrptinfo"));
        assertEquals(Collections.singleton(41L), info.getSubmitDims().getTempIds());
        assertEquals(Long.valueOf(102L), info.getSubmitDims().getOrgId());
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[form] bgm_dimrangeselect")));
        // shown again, the grid ticks the rows ticked before
        HostLog.clear();
        Host.lastView().<EntryGrid>getControl("billlist_entity").setPageIndex(1);
        assertTrue(HostLog.lines().contains("[grid] billlist_entity selected rows [1] focus 1"), HostLog.lines().toString());
    }

    /** The scheme picked, a report opened from the list: the cells changed on its spread are saved to its dataset's cube. */
    @Test
    void savingTheReportOpenedWritesTheCellsChangedOnItsSpread() {
        open("set:schemeassign=71", "node:orgtree=102", "link:billlist_entity.reportname=0", CELL, "item:btn_save");
        assertEquals("450", costBudget("E01"));
        assertTrue(HostLog.lines().contains("[success] 保存成功。"));
    }

    /** A report in approval is saved only from its approve bill; nothing is saved on a closed scheme. */
    @Test
    void nothingIsSavedOnAClosedSchemeOrOutsideTheReportsApproveBill() {
        open("default:schemeassign=@eb_schemeassign:71", "node:orgtree=103", "link:billlist_entity.reportname=1",
                cell("E02", "450"), "item:btn_save");
        assertEquals("AB-001", rows().get(1).getString("approvedesc"));
        assertEquals("Auditor Li", rows().get(1).getString("auditor"));
        assertEquals(null, costBudget("E02"));
        open("param:approveBill=\"81\"", "default:schemeassign=@eb_schemeassign:71", "node:orgtree=103",
                "link:billlist_entity.reportname=1", cell("E02", "450"), "item:btn_save");
        assertEquals("450", costBudget("E02"));
        reset();
        open("default:schemeassign=@eb_schemeassign:72", "node:orgtree=102", "link:billlist_entity.reportname=0", CELL,
                "item:btn_save");
        assertTrue(HostLog.lines().contains("[error] 该方案已禁用或关闭，无法进行此操作。"), HostLog.lines().toString());
        assertEquals("400", costBudget("E01"));
    }

    /** A change of another org's cell, or a value that is not a number, is refused and nothing is saved. */
    @Test
    void cellsOfAnotherOrgOrNotNumbersAreRefused() {
        open("set:schemeassign=71", "node:orgtree=102", "link:billlist_entity.reportname=0", cell("E02", "450"), CELL,
                "item:btn_save");
        assertTrue(HostLog.lines().contains("[error] 所改单元格不属于当前报表的组织，无法保存。"), HostLog.lines().toString());
        assertEquals("400", costBudget("E01"));
        assertEquals(null, costBudget("E02"));
        open("set:schemeassign=71", "node:orgtree=102", "link:billlist_entity.reportname=0", CELL, cell("E01", "\"4a0\""),
                "item:btn_save");
        assertTrue(HostLog.lines().contains("[error] 所改单元格的值不是数字，无法保存。"), HostLog.lines().toString());
        assertEquals("400", costBudget("E01"));
    }
}
