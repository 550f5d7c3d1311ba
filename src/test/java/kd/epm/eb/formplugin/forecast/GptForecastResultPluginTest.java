package kd.epm.eb.formplugin.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.epm.eb.formplugin.gpt.GptForecastActionPlugin;

class GptForecastResultPluginTest {

    @BeforeEach
    void reset() {
        ForecastData.load();
        // the GPT's forecast action leaves its parameters for the result page under the page's pkId
        assertEquals(0, Host.run("gpt", GptForecastActionPlugin.class.getName(), "doPredict", "{}"));
        HostLog.clear();
    }

    private static List<String> open(String step) {
        assertEquals(0, Host.run("form", "eb_predict_gpt", GptForecastResultPlugin.class.getName(), "param:pkId=77",
                "control:customcontrolap=CustomControl", step));
        return HostLog.lines();
    }

    @Test
    void theResultShowsTheTargetsHistoryPredictionAndYearTotals() {
        List<String> lines = open("custom:customcontrolap=predict:");
        assertTrue(lines.contains("[control] customcontrolap data {\"data\":{\"compType\":2},\"dataType\":\"DATA_INIT\"}"));
        JSONObject update = JSON.parseObject(lines.stream().filter(l -> l.contains("DATA_UPDATE")).findFirst()
                .orElse("").substring("[control] customcontrolap data ".length())).getJSONObject("data");
        assertEquals(1.30, update.getJSONArray("history").getJSONObject(3).getDoubleValue("value"));
        assertEquals(1.53, update.getJSONArray("predict").getJSONObject(1).getDoubleValue("value"), "on the trend");
        assertEquals("2.96", update.getJSONArray("yearTotal").getJSONObject(1).getString("val"));
        assertEquals("0.9692", update.getJSONObject("predModel").getString("r2"));
        assertEquals("[loading] done", lines.get(lines.size() - 1));
    }

    /** In one run, as the GPT page does: the action, then the result page its url names, on the action's pkId. */
    @Test
    void theActionsUrlOpensTheResultPage() {
        assertEquals(0, Host.run("gpt", GptForecastActionPlugin.class.getName(), "doPredict", "{}",
                "plugin:eb_predict_gpt=" + GptForecastResultPlugin.class.getName(), "control:customcontrolap=CustomControl",
                "custom:customcontrolap=predict:"));
        assertTrue(HostLog.lines().contains("[open] eb_predict_gpt MainNewTabPage params={pkId=77} page=page1"), HostLog.lines().toString());
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.contains("DATA_UPDATE")));
    }

    @Test
    void anUnknownTargetIsToldAsATip() {
        List<String> lines = open("custom:customcontrolap=predTargetSelect:{\"hashId\":\"1\"}");
        assertTrue(lines.contains("[tip] no forecast target 1"));
    }
}
