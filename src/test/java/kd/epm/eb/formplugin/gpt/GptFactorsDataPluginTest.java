package kd.epm.eb.formplugin.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.HostLog;

class GptFactorsDataPluginTest {

    private static final String PLUGIN = GptFactorsDataPlugin.class.getName();

    @BeforeEach
    void reset() {
        HostLog.clear();
    }

    @Test
    void opensWithTheLatestTwelveMonths() {
        assertEquals(0, Host.run("form", "eb_factordata_gpt", PLUGIN));
        IDataModel model = Host.lastView().getModel();
        assertEquals(12, model.getEntryRowCount("entryentity"));
        assertEquals("2021年12月", model.getValue("factor0", 0));
        assertEquals("1,586.70", model.getValue("factor1", 0));
        assertEquals("2021年1月", model.getValue("factor0", 11));
        assertTrue(HostLog.lines().contains("[visible] retract = false"));
    }

    @Test
    void moreShowsTenYearsThenRetractShowsTwelveMonths() {
        assertEquals(0, Host.run("form", "eb_factordata_gpt", PLUGIN, "click:buttonap", "click:retract"));
        List<String> lines = HostLog.lines();
        int retract = lines.indexOf("[step] click:retract");
        assertTrue(lines.subList(0, retract).containsAll(Arrays.asList("[visible] retract = true",
                "[visible] buttonap = false", "[rows] entryentity +120 (120 rows)",
                "[value] entryentity[119].factor0 = 2012年1月", "[value] entryentity[119].factor1 = 1,129.49")),
                lines.toString());
        assertTrue(lines.subList(retract, lines.size()).containsAll(Arrays.asList("[visible] buttonap = true",
                "[visible] retract = false", "[rows] entryentity +12 (12 rows)")), lines.toString());
        assertEquals(12, Host.lastView().getModel().getEntryRowCount("entryentity"));
    }
}
