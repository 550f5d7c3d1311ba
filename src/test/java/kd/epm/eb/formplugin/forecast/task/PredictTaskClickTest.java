package kd.epm.eb.formplugin.forecast.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class PredictTaskClickTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static List<String> click(String job) {
        assertEquals(0, Host.run("--data", "src/test/resources/forecast/taskclick.json", "taskclick",
                PredictTaskClick.class.getName(), job));
        return HostLog.lines();
    }

    @Test
    void aFinishedCanvasForecastOpensTheCanvasWithItsPredictPanel() {
        List<String> lines = click("{\"appId\":\"eb\",\"status\":\"COMPLETED\",\"params\":"
                + "{\"formId\":\"eb_analysiscanvas_design\",\"canvasId\":60,\"pageId\":\"cv1\"}}");
        assertTrue(lines.contains("[form] eb_analysiscanvas_design \"沙盘模拟-Sales sandbox\" MainNewTabPage params={id=60}"));
        assertTrue(lines.contains("[visible] predictpanel = true"));
        assertTrue(lines.get(lines.size() - 1).startsWith("[form] eb_predict_sidebar InContainer"));
    }

    @Test
    void aFinishedTaskForecastOpensTheTasksReport() {
        List<String> lines = click("{\"appId\":\"eb\",\"status\":\"COMPLETED\",\"params\":{\"formId\":\"eb_executetask\","
                + "\"processId\":80,\"taskProcessId\":70,\"processType\":\"TASK\",\"templateId\":90}}");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[form] eb_reportview MainNewTabPage")
                && l.contains("\"reportOrTaskIdLong\":71")), lines.toString());
        assertTrue(lines.get(lines.size() - 1).startsWith("[form] eb_predict_sidebar InContainer"));
    }

    @Test
    void aRunningTaskOpensNothing() {
        assertTrue(click("{\"appId\":\"eb\",\"status\":\"BEGIN\",\"params\":{\"formId\":\"eb_executetask\"}}").isEmpty());
    }
}
