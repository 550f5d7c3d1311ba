package kd.epm.eb.formplugin.gpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.epm.eb.common.utils.CacheServiceHelper;

class GptDynamicEntryPluginTest {

    /** The head and rows a GPT answer left in the cache (as ShowEntryAction does) show as the entry's columns and rows. */
    @Test
    void opensWithTheCachedColumnsAndRows() throws Exception {
        JSONObject answer = JSON.parseObject(new String(Files.readAllBytes(
                Paths.get("src/test/resources/gpt/dynamic-entry.json")), StandardCharsets.UTF_8));
        CacheServiceHelper.put("gptDynamicCache:head:77", answer.getString("head"));
        CacheServiceHelper.put("gptDynamicCache:data:77", answer.getString("data"));
        HostLog.clear();

        assertEquals(0, Host.run("form", "eb_gptdynamicentry", GptDynamicEntryPlugin.class.getName(),
                "param:pkId=\"77\"", "control:entryentity=EntryGrid"));

        String columns = HostLog.lines().stream().filter(l -> l.contains("entryentity.createGridColumns"))
                .findFirst().orElseThrow(AssertionError::new);
        assertTrue(columns.contains("key=period, name=期间") && columns.contains("key=amount, name=预测值"), columns);
        IDataModel model = Host.lastView().getModel();
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("2024-02", model.getValue("period", 1));
        assertEquals("98.0", model.getValue("amount", 1));
    }
}
