package kd.epm.eb.formplugin.report.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class ReportQueryListDataPluginTest {

    private static final String CUSTOM = "\"custom\": {\"model\": 1, \"businessModel\": 20, \"period\": 501, \"version\": 601,"
            + " \"datatype\": 701, \"orgId\": [102, 103], \"tempId\": [41, 42], \"currentStatus\": [%s]}";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static List<String> query(String statuses, String more) {
        HostLog.clear();
        assertEquals(0, Host.run("--data", "src/test/resources/reports/query.json", "report",
                ReportQueryListDataPlugin.class.getName(), "{" + String.format(CUSTOM, statuses) + more + "}"));
        return HostLog.lines().stream().filter(l -> l.startsWith("[report]")).collect(Collectors.toList());
    }

    @Test
    void theReportsOfTheChosenOrgsTemplatesAndPeriodAreListedWithTheirNextAuditor() {
        List<String> rows = query("\"2\", \"5\"", "");
        assertEquals("[report] 2 rows", rows.get(2));
        assertTrue(rows.get(0).startsWith("[report] repid=91, template=41, repstatus=5"), rows.get(0));
        assertTrue(rows.get(0).contains("repnumber=T01, repname=Balance sheet, approvebill=81, auditor=Auditor Li, entityName=South"));
        assertTrue(rows.get(1).startsWith("[report] repid=92"), rows.get(1));
    }

    @Test
    void statusTabsAndHeadFiltersNarrowTheList() {
        List<String> rows = query("\"5\"", "");
        assertEquals("[report] 1 rows", rows.get(1));
        rows = query("\"2\", \"5\"", ", \"headfilter\": [{\"field\": \"repname\", \"compare\": \"LIKE\", \"value\": \"Inc\"}]");
        assertEquals("[report] 1 rows", rows.get(1));
        assertTrue(rows.get(0).contains("repname=Income"), rows.get(0));
    }

    @Test
    void anEmptyAuditorFilterKeepsTheOtherHeadFilters() {
        List<String> rows = query("\"2\", \"5\"", ", \"headfilter\": [{\"field\": \"auditor\", \"compare\": \"ISNULL\", \"value\": \"\"},"
                + " {\"field\": \"repname\", \"compare\": \"LIKE\", \"value\": \"Bal\"}]");
        assertEquals("[report] 0 rows", rows.get(0));
    }

    @Test
    void withoutOrgsOrTemplatesNothingIsListed() {
        assertEquals(0, Host.run("--data", "src/test/resources/reports/query.json", "report",
                ReportQueryListDataPlugin.class.getName(), "{\"custom\": {\"model\": 1}}"));
        assertTrue(HostLog.lines().contains("[report] 0 rows"));
    }

    @Test
    void theQueryPageShowsEachStatusCountOnItsTabLabelWhateverTheStatusTab() {
        String[] page = {"eb_reportquery", ReportQueryListPagePlugin.class.getName()};
        assertEquals(0, Host.run("--data", "src/test/resources/reports/query.json", "report",
                ReportQueryListDataPlugin.class.getName(), "{" + String.format(CUSTOM, "\"5\"") + "}", page[0], page[1]));
        assertTrue(HostLog.lines().containsAll(Arrays.asList("[text] lab_all = 2", "[text] lab_tempsave = 1",
                "[text] lab_underway = 1", "[text] lab_completed = 0")), HostLog.lines().toString());
        HostLog.clear();
        Host.run("report", ReportQueryListDataPlugin.class.getName(), "{\"custom\": {\"model\": 1}}", page[0], page[1]);
        assertTrue(HostLog.lines().contains("[text] lab_all = 0"), HostLog.lines().toString());
    }
}
