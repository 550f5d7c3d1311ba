package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;

/** Data tracking from the relation graph: which reports or task processes hold a cell of North, as the graph's page asks. */
public class RelationGraphService2Test {

    private static final String DIR = "src/test/resources/rules/";
    private final Map<String, String> cell = new LinkedHashMap<>();

    @BeforeEach
    void load() throws IOException {
        EntityStore.clear();
        ModelCacheContext.remove();
        for (String file : new String[]{"model.json", "tracking.json"}) {
            EntityStore.load(new String(Files.readAllBytes(Paths.get(DIR + file)), StandardCharsets.UTF_8));
        }
        cell.put("Entity", "North");
        cell.put("Account", "Sales");
    }

    private static ReportOrTaskPojo source(String type) {
        ReportOrTaskPojo pojo = new ReportOrTaskPojo();
        pojo.setModelIdLong(1L);
        pojo.setBusinessModelIdLong(500L);
        pojo.setTypeString(type);
        pojo.setRptSchemaIdLong(50L);
        pojo.setBudgetPeriodIdLong(3001L);
        pojo.setVersionIdLong(0L);
        pojo.setDataTypeIdLong(0L);
        pojo.setTaskListIdLong(7L);
        return pojo;
    }

    private static String templates(List<ReportProcessPojo> list) {
        return list.stream().map(p -> p.getReportProcessIdLong() + ":" + p.getTemplatePojo().getTemplateIdLong()).collect(Collectors.joining(","));
    }

    @Test
    void reportsOfTheCellsOrgAndPeriod() {
        List<ReportProcessPojo> matched = RelationGraphService2.getMatchedReportProcessPojoList(source("REPORT"), cell);
        assertEquals("70:60,71:61", templates(matched));
        assertEquals("收入表", matched.get(0).getTemplatePojo().getTemplateNameString());
        assertEquals("Sales", matched.get(0).getMemberPojoList().get(1).getMemberNumberString());
        assertEquals("71:61", templates(RelationGraphService2.getExamineLinkReportProcessPojoList(source("REPORT"), cell, 61L)));
        assertEquals("70:60", templates(RelationGraphService2.getMatchedReportProcessPojoListNew(source("REPORT"), cell, Collections.singletonList(60L))));
    }

    @Test
    void taskProcessesOfTheTaskList() {
        assertEquals("81:61", templates(RelationGraphService2.getMatchedReportProcessPojoList(source("TASK"), cell)));
        cell.put("Entity", "Group");
        assertEquals("", templates(RelationGraphService2.getMatchedReportProcessPojoList(source("TASK"), cell)));
    }
}
