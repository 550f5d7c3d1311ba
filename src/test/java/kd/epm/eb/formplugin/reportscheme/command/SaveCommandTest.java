package kd.epm.eb.formplugin.reportscheme.command;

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

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

class SaveCommandTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private static Object budgetOfNorthCost(String... params) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/reports/diffanalyze.json",
                "--data", "src/test/resources/reports/reportbyscheme.json", "form", "eb_reportbyscheme",
                ReportBySchemeTestPlugin.class.getName(),
                "param:cells=\"[{\\\"Entity\\\":\\\"E01\\\",\\\"Account\\\":\\\"A02\\\",\\\"Scenario\\\":\\\"Budget\\\",\\\"value\\\":450}]\""));
        args.addAll(Arrays.asList(params));
        args.add("item:btn_save");
        assertEquals(0, Host.run(args.toArray(new String[0])));
        Map<String, List<String>> members = new HashMap<>();
        members.put("Entity", Collections.singletonList("E01"));
        members.put("Account", Collections.singletonList("A02"));
        members.put("Scenario", Collections.singletonList("Budget"));
        List<BGCell> cells = ShrekOlapServiceHelper.queryData(1L, 5L, members);
        return cells.isEmpty() ? null : cells.get(0).getValue().toString();
    }

    @Test
    void savingTheReportWritesItsCellsToTheCube() {
        assertEquals("450", budgetOfNorthCost("param:curReportProcessId=91", "param:current_processid=71"));
        assertTrue(HostLog.lines().contains("[success] saved 1"));
    }

    @Test
    void nothingIsSavedOnAClosedSchemeOrOutsideTheReportsApproveBill() {
        assertEquals("400", budgetOfNorthCost("param:current_processid=72"));
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[error]") && l.contains("该方案已禁用或关闭")));
        assertEquals("400", budgetOfNorthCost("param:curReportProcessId=92", "param:current_processid=71"));
        assertEquals("450", budgetOfNorthCost("param:curReportProcessId=92", "param:current_processid=71",
                "param:approveBill=\"81\""));
    }
}
