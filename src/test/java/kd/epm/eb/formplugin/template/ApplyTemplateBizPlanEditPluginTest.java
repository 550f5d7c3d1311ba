package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;

class ApplyTemplateBizPlanEditPluginTest {

    private static final String PLUGIN = ApplyTemplateBizPlanEditPlugin.class.getName();
    private static final String TRAVEL = "{\"tabKey\":\"k2\",\"tabNumber\":\"B02\",\"tabName\":\"Travel\",\"sort\":2}";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    private static int open(String... more) throws IOException {
        String columns = new String(Files.readAllBytes(Paths.get("src/test/resources/template/columnlist.json")),
                StandardCharsets.UTF_8);
        String[] head = {"form", "eb_applytemplate_bizplanedit", PLUGIN, "control:name=TextEdit",
                "param:columnList=" + JSON.toJSONString(columns)};
        String[] args = new String[head.length + more.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(more, 0, args, head.length, more.length);
        return Host.run(args);
    }

    @Test
    void confirmReturnsTheNewBizPlanTable() throws IOException {
        assertEquals(0, open("param:isEdit=false", "set:number=B04", "set:name=Meals", "click:btnconfirm"));
        BizTableConfig table = (BizTableConfig) Host.lastView().getReturnData();
        assertEquals("B04", table.getTabNumber());
        assertEquals("Meals", table.getTabName());
        assertTrue(!table.getTabKey().isEmpty());
        assertTrue(HostLog.lines().contains("[close] eb_applytemplate_bizplanedit"));
    }

    @Test
    void editingShowsTheTableAndKeepsItsKey() throws IOException {
        assertEquals(0, open("param:isEdit=true", "param:saveStatus=true", "param:curBizPlanTabKey=k2",
                "param:curBizPlanTableConfig=" + JSON.toJSONString(TRAVEL), "set:name=Trip", "click:btnconfirm"));
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[value] number = B02") && lines.contains("[value] name = Travel"));
        assertTrue(lines.contains("[enable] number = true"), "a saved table other than default may be renumbered");
        BizTableConfig table = (BizTableConfig) Host.lastView().getReturnData();
        assertEquals("k2", table.getTabKey());
        assertEquals("Trip", table.getTabName());
    }

    @Test
    void takenNumberOrNameOrSpecialCharactersAreRefused() throws IOException {
        assertEquals(0, open("param:isEdit=false", "set:number=B03", "set:name=Meals", "click:btnconfirm"));
        assertTrue(HostLog.lines().contains("[error] 编码已存在请重新修改编码！"));
        HostLog.clear();
        assertEquals(0, open("param:isEdit=false", "set:number=B04", "set:name=Hotel", "click:btnconfirm"));
        assertTrue(HostLog.lines().contains("[error] 名称已存在请重新修改名称！"));
        HostLog.clear();
        assertEquals(1, open("param:isEdit=false", "set:number=B04", "set:name=a/b?", "click:btnconfirm"));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 业务计划表单名称【a/b?】中不能包含【/?】特殊符号。"),
                HostLog.lines().toString());
        assertEquals(null, Host.lastView().getReturnData());
    }
}
