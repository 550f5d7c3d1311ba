package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.epm.eb.formplugin.template.TemplateHost;

class BgTemplateFormulaSettingPluginTest {

    private static int run(String... steps) {
        String[] args = new String[steps.length + 4];
        args[0] = "control:formulatype=ComboEdit";
        args[1] = "param:showEntityPageView=false";
        args[2] = "param:preText=Rev";
        args[3] = "param:formulaType=\"0\"";
        System.arraycopy(steps, 0, args, 4, steps.length);
        return TemplateHost.run("eb_templateformulaset", BgTemplateFormulaSettingPlugin.class, args);
    }

    @Test
    void prefixAndTypeAreReturned() {
        assertEquals(0, run("set:pretext=Cost", "click:btn_ok"));
        assertTrue(HostLog.lines().contains("[value] pretext = Rev"));
        Map<String, String> returned = (Map<String, String>) Host.lastView().getReturnData();
        assertEquals("Cost", returned.get("preText"));
        assertEquals("0", returned.get("formulaType"));
    }

    @Test
    void longPrefixIsRefusedAndClearReturnsClear() {
        assertEquals(0, run("set:pretext=" + String.join("", java.util.Collections.nCopies(51, "x")), "click:btn_ok",
                "click:btn_clear"));
        assertTrue(HostLog.lines().contains("[tip] 前缀不得超过50个字符。"));
        assertEquals("true", ((Map<String, String>) Host.lastView().getReturnData()).get("clear"));
    }
}
