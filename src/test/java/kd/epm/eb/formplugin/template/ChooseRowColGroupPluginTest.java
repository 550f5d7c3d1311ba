package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class ChooseRowColGroupPluginTest {

    private static final String PLUGIN = ChooseRowColGroupPlugin.class.getName();

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    @Test
    void okReturnsTheChosenGroupTypeAndCloses() {
        int code = Host.run("form", "eb_chooserowcolgroup", PLUGIN, "param:isHide=true",
                "set:radiogroupfield=\"" + ChooseRowColGroupPlugin.COL + "\"", "click:btn_ok");
        assertEquals(0, code);
        assertTrue(HostLog.lines().contains("[value] radiogroupfield = 1"), "row group is chosen at first");
        JSONObject returned = JSON.parseObject((String) Host.lastView().getReturnData());
        assertEquals(false, returned.getBoolean("isRow"));
        assertEquals(true, returned.getBoolean("isHide"));
        assertTrue(HostLog.lines().contains("[close] eb_chooserowcolgroup"));
    }
}
