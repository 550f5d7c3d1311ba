package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.HostLog;

class ApplyTemplateSelectDimPluginTest {

    private static final String FLEX = "{\"rowDims\":[\"Entity\",\"Account\",\"Product\"],\"dimConfigs\":{"
            + "\"Entity\":{\"number\":\"Entity\",\"flag\":\"Org\"},\"Account\":{\"number\":\"Account\",\"flag\":\"Acct\"},"
            + "\"Product\":{\"number\":\"Product\",\"flag\":\"Prod\"}}}";

    private static int run(String... steps) {
        String[] args = new String[steps.length + 3];
        args[0] = "param:panelDimInfo=" + JSON.toJSONString(FLEX);
        args[1] = "param:dimnum=" + JSON.toJSONString("[\"Account\"]");
        args[2] = "control:entryentity=EntryGrid";
        System.arraycopy(steps, 0, args, 3, steps.length);
        return TemplateHost.run("eb_applytemplate_seldim", ApplyTemplateSelectDimPlugin.class, args);
    }

    @Test
    void selectedRowDimensionIsReturned() {
        assertEquals(0, run("row:entryentity=1", "click:btnok"));
        assertTrue(HostLog.lines().contains("[value] entryentity[0].rowdim = Org"));
        assertTrue(HostLog.lines().contains("[value] entryentity[1].dimnum = Product"), "Account was given: not offered");
        assertEquals("Prod", JSON.parseObject((String) Host.lastView().getReturnData()).getString("flag"));
    }

    @Test
    void noSelectedRowIsRefused() {
        assertEquals(0, run("click:btnok"));
        assertTrue(HostLog.lines().contains("[tip] 请选择维度数据列。"));
        assertNull(Host.lastView().getReturnData());
    }
}
