package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class DataIntegrationBaseInfoFormPluginTest {

    private static final String PLUGIN = DataIntegrationBaseInfoFormPlugin.class.getName();

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** A new input scheme's number, name, status and source system go back to the scheme page. */
    @Test
    void newSchemeBaseInfoIsReturned() {
        assertEquals(0, Host.run("form", "eb_integration_baseinfo", PLUGIN, "param:type=\"1\"", "control:name=TextEdit",
                "control:status=CheckBoxEdit", "set:number=\"INT01\"", "set:name=\"Sales import\"", "set:status=true",
                "set:schemetype=\"1\"", "click:btnok"));
        assertEquals("{\"integrationType\":\"INPUT\",\"name\":\"Sales import\",\"number\":\"INT01\",\"schemeType\":\"EAS\",\"status\":true}",
                JSON.toJSONString(Host.lastView().getReturnData()));
    }

    /** An output scheme's base info is shown with its type locked and no source system. */
    @Test
    void outputSchemeHidesTheSchemeType() {
        String baseInfo = "{\"integrationType\":\"OUTPUT\",\"number\":\"OUT01\",\"name\":\"Export\",\"status\":false}";
        assertEquals(0, Host.run("form", "eb_integration_baseinfo", PLUGIN, "param:baseInfo=" + JSON.toJSONString(baseInfo),
                "control:name=TextEdit"));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[value] type = 2") && out.contains("[value] number = OUT01"), out);
        assertTrue(out.contains("[visible] schemetype = false"), out);
    }
}
