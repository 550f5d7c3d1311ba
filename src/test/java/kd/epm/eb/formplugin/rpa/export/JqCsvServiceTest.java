package kd.epm.eb.formplugin.rpa.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.business.rpa.model.JQTable;

class JqCsvServiceTest {

    private static JQTable table(String code, boolean isFloat, String... fields) {
        JQTable table = new JQTable();
        table.setCode(code);
        table.setFloat(isFloat);
        table.setFields(Arrays.asList(fields));
        return table;
    }

    /** The stored export settings loaded; the report "balance" with a fixed table T01 and a float table T02. */
    private static JQReport balanceReport() throws Exception {
        EntityStore.clear();
        EntityStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/integration/rpaexport.json")), StandardCharsets.UTF_8));
        Map<String, JQTable> tables = new LinkedHashMap<>();
        tables.put("jq01", table("T01", false, "A01"));
        tables.put("jq01f", table("T02", true, "B01", "B02"));
        JQReport report = new JQReport();
        report.setName("balance");
        report.setTables(tables);
        return report;
    }

    /** The report's cells go into one CSV per JoinCheer table: the fixed cells in a row, the float area row by row. */
    @Test
    void csvFilesHoldFixedAndFloatRows(@TempDir File dir) throws Exception {
        JQReport report = balanceReport();
        Map<String, Object> cells = new HashMap<>();
        cells.put("2#D", 100);
        cells.put("6#B", "Cash");
        cells.put("6#C", 5);
        cells.put("7#B", "Bank");
        Map<String, Pair<String, StringBuilder>> files = new LinkedHashMap<>();
        JqCsvService.getInstance().createCsvFile(RpaEntityRefDao.getInstance().load(101L, 20L),
                RpaIntegrationSheetDao.getInstance().query(20L, Collections.singleton(61L)),
                Collections.singletonList(RpaIntegrationCellDao.getInstance().load(20L, 30L)),
                Collections.singletonMap("jq01", report), files, Collections.singletonMap(61L, cells), "202612.csv",
                Collections.singletonMap(61L, Collections.singletonMap(0, "7~9")));
        StringBuilder read = new StringBuilder();
        for (Pair<String, StringBuilder> file : files.values()) {
            File csv = new File(dir, file.getLeft());
            Files.write(csv.toPath(), file.getRight().toString().getBytes(StandardCharsets.UTF_8));
            read.append(csv.getName()).append(':').append(String.join("|", Files.readAllLines(csv.toPath()))).append(';');
        }
        assertEquals("-T01-202612.csv:\"C0010\",\"1\",\"100\";-T02-202612.csv:\"C0010\",\"1\",\"Cash\",\"5\"|\"C0010\",\"1\",\"Bank\",\"\";",
                read.toString());
    }

    /** A float area with fewer data rows than its template rows leaves the fixed cells below it on their own row. */
    @Test
    void fixedCellsBelowAShortFloatAreaAreReadFromTheirOwnRow() throws Exception {
        JQReport report = balanceReport();
        Map<String, Object> cells = new HashMap<>();
        cells.put("6#B", "Cash");
        cells.put("8#D", 99);
        cells.put("9#D", 100);
        String refData = "{\"data\": [{\"area\": \"d_0\", \"mappings\": [{\"value\": \"[5,B01]\", \"ebCell\": \"6#1\"},"
                + " {\"value\": \"[5,B02]\", \"ebCell\": \"6#2\"}]}, {\"area\": \"g_1\", \"mappings\": [{\"value\": \"[1,A01]\","
                + " \"ebCell\": \"9#3\"}]}], \"floatIndexMap\": {\"d_0\": {\"index\": 0, \"area\": \"B7:C8\"}}}";
        Map<String, Pair<String, StringBuilder>> files = new LinkedHashMap<>();
        JqCsvService.getInstance().createCsvFile(RpaEntityRefDao.getInstance().load(101L, 20L),
                RpaIntegrationSheetDao.getInstance().query(20L, Collections.singleton(61L)),
                Collections.singletonList(new RpaIntegrationCell(30L, refData)),
                Collections.singletonMap("jq01", report), files, Collections.singletonMap(61L, cells), "202612.csv",
                Collections.singletonMap(61L, Collections.singletonMap(0, "7~7")));
        assertEquals("\"C0010\",\"1\",\"100\"", files.get("T01").getRight().toString().trim());
    }
}
