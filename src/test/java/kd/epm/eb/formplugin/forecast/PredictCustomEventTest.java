package kd.epm.eb.formplugin.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.epm.eb.business.forecast.model.PredParam;
import kd.epm.eb.business.forecast.model.PredTarget;

class PredictCustomEventTest {

    @Test
    void theSideBarsControlGetsEachEventsTypeAndData() {
        HostLog.clear();
        assertEquals(0, Host.run("form", "eb_predict_sidebar", "-", "control:customcontrolap=CustomControl"));
        IFormView sideBar = Host.lastView();
        PredParam param = new PredParam();
        param.setModel("88GPT");
        PredTarget target = new PredTarget();
        target.setName("Revenue");
        PredictCustomEvent.getInstance().sendDataInitEvent(sideBar, param);
        PredictCustomEvent.getInstance().sendDataUpdateRow(sideBar, 2, target);
        PredictCustomEvent.getInstance().sendCleanEvent(sideBar);
        List<String> lines = HostLog.lines();
        String init = lines.get(lines.size() - 3);
        assertTrue(init.contains("\"dataType\":\"DATA_INIT\"") && init.contains("\"model\":\"88GPT\"")
                && init.contains("\"target\":\"预测目标\""), init);
        assertTrue(lines.get(lines.size() - 2).contains("\"dataType\":\"DATA_UPDATE_ROW\""));
        assertTrue(lines.get(lines.size() - 2).contains("\"rowIndex\":2"));
        assertEquals("[control] customcontrolap data {\"dataType\":\"LOADING_CLEAN\"}", lines.get(lines.size() - 1));
    }
}
