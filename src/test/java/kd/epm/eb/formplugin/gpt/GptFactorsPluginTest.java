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

class GptFactorsPluginTest {

    private static final String PLUGIN = GptFactorsPlugin.class.getName();

    @BeforeEach
    void reset() {
        HostLog.clear();
    }

    @Test
    void opensWithTheLatestTwelveQuarters() {
        assertEquals(0, Host.run("form", "eb_factors_gpt", PLUGIN));
        IDataModel model = Host.lastView().getModel();
        assertEquals(12, model.getEntryRowCount("entryentity"));
        assertEquals("2021Q4", model.getValue("time", 0));
        assertEquals("119.8", model.getValue("index", 0));
        assertEquals("2019Q1", model.getValue("time", 11));
        assertTrue(HostLog.lines().contains("[visible] retract = false"));
    }

    @Test
    void moreShowsAllQuartersThenRetractShowsTwelve() {
        assertEquals(0, Host.run("form", "eb_factors_gpt", PLUGIN, "click:buttonap", "click:retract"));
        List<String> lines = HostLog.lines();
        int retract = lines.indexOf("[step] click:retract");
        assertTrue(lines.subList(0, retract).containsAll(Arrays.asList("[visible] retract = true",
                "[visible] buttonap = false", "[rows] entryentity +36 (36 rows)",
                "[value] entryentity[35].time = 2013Q1")), lines.toString());
        assertTrue(lines.subList(retract, lines.size()).containsAll(Arrays.asList("[visible] buttonap = true",
                "[visible] retract = false", "[rows] entryentity +12 (12 rows)")), lines.toString());
        assertEquals(12, Host.lastView().getModel().getEntryRowCount("entryentity"));
    }
}
