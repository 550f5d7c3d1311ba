package kd.epm.eb.formplugin.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.formplugin.forecast.ForecastData;
import kd.epm.eb.formplugin.forecast.GptForecastResultPlugin;

class GptForecastActionPluginTest {

    private static final String ACTIONS = GptForecastActionPlugin.class.getName();
    private static final String[] RESULT_PAGE = {"eb_predict_gpt", GptForecastResultPlugin.class.getName(),
        "param:pkId=77", "control:customcontrolap=CustomControl"};

    @BeforeEach
    void reset() {
        ForecastData.load();
    }

    private static String gpt(String plugin, String action, String... page) {
        String[] args = new String[4 + page.length];
        args[0] = "gpt";
        args[1] = plugin;
        args[2] = action;
        args[3] = "{}";
        System.arraycopy(page, 0, args, 4, page.length);
        HostLog.clear();
        assertEquals(0, Host.run(args));
        List<String> lines = HostLog.lines();
        return lines.get(lines.size() - 1);
    }

    private static String cells() {
        return gpt(GptCellDataPlugin.class.getName(), "getCellData");
    }

    @Test
    void aForecastIsMadeShownRedoneKeptAndCleared() {
        assertEquals("[gpt] getCellData {\"A011\":\"\",\"A012\":\"1.3\"}", gpt(ACTIONS, "getCellData"));
        assertTrue(gpt(ACTIONS, "doPredict").startsWith("[gpt] doPredict {\"msginfo\":\"Forecast ready\","
                + "\"url\":\"http://localhost/ierp?formId=eb_predict_gpt&pkId=77"));
        assertEquals("[gpt] getCellData {\"A011\":\"1.43\",\"A012\":\"1.3\"}", cells(), "FY2025.M01 predicted on the trend");

        assertEquals("[gpt] predInfo {\"corr\":\"Cost（95.94%）\",\"r2\":\"96.92%\"}", gpt(ACTIONS, "predInfo", RESULT_PAGE));
        assertTrue(HostLog.lines().contains("[loading] 正在预测，请稍后..."));

        String redone = gpt(ACTIONS, "rePredict1", RESULT_PAGE);
        assertTrue(redone.contains("\"lastYearTotal\":\"FY2024: 4.65千、FY2025: 2.96千\""), redone);
        assertTrue(redone.contains("\"yearTotal\":\"FY2024: 3.65千、FY2025: 2.93千\""), redone);
        assertTrue(redone.contains("DATA_RELOAD"), "the result page's reload goes with the answer: " + redone);
        assertEquals("[gpt] getCellData {\"A011\":\"1.42\",\"A012\":\"1.3\"}", cells(), "the trend of M02 to M04");

        String kept = gpt(ACTIONS, "rewriteBase", RESULT_PAGE);
        assertTrue(kept.contains("\"msginfo\":\"Scheme 一 kept\""), kept);
        assertEquals("[gpt] getCellData {\"A011\":\"1.43\",\"A012\":\"1.3\"}", cells(), "scheme one written back");

        assertEquals("[gpt] clearPred {\"msginfo\":\"Cleared\"}", gpt(ACTIONS, "clearPred"));
        assertEquals("[gpt] getCellData {\"A011\":\"\",\"A012\":\"1.3\"}", cells());
    }

    @Test
    void actionsOutsideTheResultPageOrUnknownAreAnswered() {
        assertEquals("[gpt] predInfo {\"msginfo\":\"请在预测结果页面下交互。\"}", gpt(ACTIONS, "predInfo"));
        assertEquals("[gpt] predInfo {\"msginfo\":\"请将当前页面切换到预测结果页面。\"}",
                gpt(ACTIONS, "predInfo", "eb_other", "-"));
        assertTrue(gpt(ACTIONS, "showEntry").contains("formId=eb_predict_gpt&pkId=79"));
        assertEquals("[\"Month\",\"Revenue\"]", CacheServiceHelper.get("gptDynamicCache:head:79", String.class));
        assertEquals("[gpt] noSuchAction {\"msginfo\":\"Not Support Action, Check It.\"}", gpt(ACTIONS, "noSuchAction"));
    }
}
