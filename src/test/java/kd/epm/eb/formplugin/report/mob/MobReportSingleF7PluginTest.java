package kd.epm.eb.formplugin.report.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.HostLog;

class MobReportSingleF7PluginTest {

    private static final String TREE = "{\"id\":\"0\",\"text\":\"All\",\"parentid\":\"\",\"children\":["
            + "{\"id\":\"1\",\"text\":\"Sales\",\"parentid\":\"0\",\"leaf\":false,\"children\":["
            + "{\"id\":\"11\",\"text\":\"East\",\"parentid\":\"1\",\"leaf\":true}]},"
            + "{\"id\":\"2\",\"text\":\"Costs\",\"parentid\":\"0\",\"leaf\":true}]}";

    @Test
    void rootAndChildNodesArePackedForTheClient() {
        HostLog.clear();
        int code = Host.run("list", "epm_member:" + MobReportSingleF7Plugin.FORM_ID,
                MobReportSingleF7Plugin.class.getName(), "param:tree=" + TREE,
                "control:mobiletreelistap=MobileTreeList", "node:mobiletreelistap=0", "node:mobiletreelistap=1");
        assertEquals(0, code);
        List<JSONObject> pages = new java.util.ArrayList<>();
        for (String line : HostLog.lines()) {
            if (line.startsWith("[list] mobiletreelistap node ")) {
                pages.add(JSON.parseObject(line.substring(line.indexOf(": ") + 2)));
            }
        }
        assertEquals(2, pages.size());
        JSONObject root = pages.get(0).getJSONObject("data");
        assertEquals("All", root.getString("mt"));
        assertEquals(false, root.getBoolean("hp"));
        List<Object> children = root.getJSONArray("children");
        assertEquals("Sales", ((Map<?, ?>) children.get(0)).get("mt"));
        assertEquals(true, ((Map<?, ?>) children.get(0)).get("hc"));
        assertEquals(false, ((Map<?, ?>) children.get(1)).get("hc"));
        assertEquals(false, pages.get(0).getJSONObject("config").getBoolean("isMulti"));
        JSONObject sales = pages.get(1).getJSONObject("data");
        assertEquals("Sales", sales.getString("mt"));
        assertEquals("East", sales.getJSONArray("children").getJSONObject(0).getString("mt"));
        assertEquals(null, pages.get(1).get("config"));
    }
}
