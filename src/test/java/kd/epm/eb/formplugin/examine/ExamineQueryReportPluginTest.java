package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.epm.eb.common.pojo.ReportProcessPojo;

class ExamineQueryReportPluginTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    @Test
    void reportsAreListedAndThePickedOneReturned() throws Exception {
        String reports = new String(Files.readAllBytes(Paths.get("src/test/resources/examine/reportprocess.json")),
                StandardCharsets.UTF_8);
        int code = Host.run("form", "eb_examinequeryreport", ExamineQueryReportPlugin.class.getName(),
                "param:model=1", "param:reportProcess=" + JSON.toJSONString(reports),
                "row:billlist_entity=1", "click:btnok");
        assertEquals(0, code);
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[value] billlist_entity[0].reportnumber = T01"));
        assertTrue(lines.contains("[value] billlist_entity[0].entityname = Head office"));
        assertTrue(lines.contains("[value] billlist_entity[0].status = 审批中"), "status 5 is shown by its name");
        assertTrue(lines.contains("[value] billlist_entity[1].period = 23"));
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("[value] billlist_entity[1].status")), "unknown status left empty");
        ReportProcessPojo picked = (ReportProcessPojo) Host.lastView().getReturnData();
        assertEquals(502L, picked.getReportProcessIdLong());
        assertEquals("T02", picked.getTemplatePojo().getTemplateNumberString());
        assertTrue(lines.contains("[close] eb_examinequeryreport"));
    }
}
