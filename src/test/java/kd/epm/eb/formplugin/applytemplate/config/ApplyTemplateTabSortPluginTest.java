package kd.epm.eb.formplugin.applytemplate.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;

class ApplyTemplateTabSortPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    @Test
    void movingATabUpReturnsTheTabsInTheNewOrder() throws Exception {
        String columns = new String(Files.readAllBytes(Paths.get("src/test/resources/template/columnlist.json")),
                StandardCharsets.UTF_8);
        int code = Host.run("form", "eb_applytemplate_tabsort", ApplyTemplateTabSortPlugin.class.getName(),
                "control:entryentity=EntryGrid", "param:columnList=" + JSON.toJSONString(columns),
                "row:entryentity=2", "op:moveentryup", "click:btnok");
        assertEquals(0, code);
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[value] entryentity[0].number = default"), "tabs are listed by their sort");
        assertTrue(lines.contains("[value] entryentity[1].sort = 2") && lines.contains("[value] entryentity[2].sort = 3"));
        ColumnList returned = SerializationUtils.fromJsonString((String) Host.lastView().getReturnData(), ColumnList.class);
        List<String> order = returned.getBizTableConfigList().stream().map(t -> t.getTabNumber() + ":" + t.getSort())
                .collect(Collectors.toList());
        assertEquals("[default:1, B03:2, B02:3]", order.toString());
        assertEquals("k3", returned.getBizTableConfigList().get(1).getTabKey());
        assertTrue(lines.contains("[close] eb_applytemplate_tabsort"));
    }
}
