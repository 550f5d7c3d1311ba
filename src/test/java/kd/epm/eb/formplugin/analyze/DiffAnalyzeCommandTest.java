package kd.epm.eb.formplugin.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

class DiffAnalyzeCommandTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /** The sheet after the steps: each row's cells' values, "|" between cells. */
    private static List<String> run(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/reports/diffanalyze.json",
                "form", "eb_diffanalyze", DiffAnalyzePlugin.class.getName(), "param:KEY_MODEL_ID=1", "param:datasetId=5"));
        args.addAll(Arrays.asList(steps));
        assertEquals(0, Host.run(args.toArray(new String[0])));
        IDiffAnalyzeSpreadManager manager = (IDiffAnalyzeSpreadManager) ObjectSerialUtil.deSerializedBytes(
                Host.lastView().getPageCache().getBigObject(DiffAnalyzePluginConstant.SPREAD_MANANGER_CACHE_KEY));
        ISheet sheet = manager.getEbook().getSheet(0);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < sheet.getRealMaxRows(); r++) {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < sheet.getRealMaxCols(); c++) {
                ECell cell = sheet.getECellNotAdd(r, c);
                row.append(c == 0 ? "" : "|").append(cell == null || cell.getValue() == null ? "" : cell.getValue());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static String group(int r, int c, int type) {
        return "custom:spreadap=groupNodeChange:{\"cell\":{\"r\":" + r + ",\"c\":" + c + ",\"groupNodeType\":" + type + "}}";
    }

    @Test
    void rowsAndColumnsExpandIntoChildrenWithCubeDataAndCollapseBack() {
        assertEquals(Arrays.asList("|Profit|", "|Budget|Actual", "Group|1400.00|1200.00"), run());
        assertEquals(Arrays.asList("|Profit|", "|Budget|Actual", "Group|1400.00|1200.00", "North|1400.00|1200.00",
                "South||"), run(group(2, 0, 1)));
        assertEquals(3, run(group(2, 0, 1), group(2, 0, 2)).size());
        assertEquals(Arrays.asList("|Profit||Revenue||Cost|", "|Budget|Actual|Budget|Actual|Budget|Actual",
                "Group|1400.00|1200.00|1000.00|1200.00|400.00|"), run(group(0, 1, 1)));
        assertEquals(3, run(group(0, 1, 1), group(0, 1, 2)).get(0).split("\\|", -1).length);
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.contains("spreadap.deleteRowCol")));
    }

    /** A scheme given by the show parameters: its columns replace the default one per Scenario member. */
    @Test
    void theSchemeOfTheShowParameters() {
        assertEquals(Arrays.asList("|Profit", "|Real", "Group|1200.00"), run(
                "param:analyzescheme={\"analyzeColumns\":[{\"name\":\"Real\",\"members\":{\"Scenario\":\"Actual\"}}]}"));
    }

    @Test
    void aRowDrillsIntoAccountsAndTheColumnsDrillToChildren() {
        // with no member picked, the Account member the page set when it opened is drilled
        List<String> rows = run("custom:spreadap=cellClick:{\"r\":2,\"c\":0}", "custom:spreadap=drillDimensionAccount:{}");
        assertEquals(Arrays.asList("Revenue|1000.00|1200.00", "Cost|400.00|"), rows.subList(3, 5));
        // a leaf account has nothing to drill into
        run("set:ebf7_account=@epm_accountmembertree:202", "custom:spreadap=cellClick:{\"r\":2,\"c\":0}",
                "custom:spreadap=drillDimensionAccount:{}");
        assertTrue(HostLog.lines().contains("[tip] 展开或钻取的成员没有数据权限。"));
        rows = run("custom:spreadap=cellClick:{\"r\":0,\"c\":1}", "custom:spreadap=drillDown:{}");
        // the values are cleared, to be fetched again for the area the client shows
        assertEquals(Arrays.asList("|Revenue||Cost|", "|Budget|Actual|Budget|Actual", "Group||||"), rows);
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.contains("spreadap.rebuildSpread")));
    }

    @Test
    void unitsEmptyRowsAndMemberDisplayChangeTheSheet() {
        assertEquals("Group|1.40|1.20", run("item:btn_dataunit1").get(2));
        run(group(2, 0, 1), "item:btn_hideemptyrows");
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.contains("spreadap.setRowsHidden[[4], true]")),
                String.join("\n", HostLog.lines()));
        assertEquals("E00|1400.00|1200.00", run("item:btn_display1").get(2));
        assertEquals("Grp:E00|1400.00|1200.00", run("item:btn_display4").get(2));
    }
}
