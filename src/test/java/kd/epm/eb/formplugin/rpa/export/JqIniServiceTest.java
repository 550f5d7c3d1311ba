package kd.epm.eb.formplugin.rpa.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class JqIniServiceTest {

    @BeforeEach
    void load() throws Exception {
        EntityStore.clear();
        EntityStore.load(new String(Files.readAllBytes(Paths.get("src/test/resources/integration/rpaexport.json")), StandardCharsets.UTF_8));
    }

    /** A float area with fewer data rows than its template rows leaves the fixed cells below it on their own row. */
    @Test
    void fixedCellsBelowAShortFloatAreaKeepTheirRow() throws Exception {
        EntityStore.find("eb_rpa_cellmapping", 35L).set("refdata", "{\"data\": [{\"area\": \"d_0\", \"mappings\": [{\"value\":"
                + " \"[5,B01]\", \"ebCell\": \"6#1\"}]}, {\"area\": \"g_1\", \"mappings\": [{\"value\": \"[1,A01]\", \"ebCell\":"
                + " \"9#3\"}]}], \"floatIndexMap\": {\"d_0\": {\"index\": 0, \"area\": \"B7:C8\"}}}");
        String ini = JqIniService.getInstance().createINIFile(BusinessDataServiceHelper.loadSingle(70L, "eb_rpa_scheme"), 101L,
                "Corp1", "202612", Collections.singletonMap(61L, Collections.singletonMap(0, "7~7")));
        assertTrue(ini.contains("JQ01={5}{B01}={7~7}{B};{1}{A01}={10}{D};"), ini);
    }

    /** The robot's INI maps the export path, the entity's file, the sheets and the cells (a float area by its rows). */
    @Test
    void iniFileMapsFileSheetsAndCells(@TempDir File dir) throws Exception {
        Map<Long, Map<Integer, String>> floatRows = new HashMap<>();
        floatRows.put(61L, Collections.singletonMap(0, "7~9"));
        String ini = JqIniService.getInstance().createINIFile(BusinessDataServiceHelper.loadSingle(70L, "eb_rpa_scheme"), 101L,
                "Corp1", "202612", floatRows);
        File file = new File(dir, "rpa.ini");
        Files.write(file.toPath(), ini.getBytes(StandardCharsets.UTF_8));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("[Set]|Dir=D:\\rpa\\202612||[File]|C0010=Corp 1&D:\\rpa\\202612\\Corp1\\Corp1.xlsx||[Sheet]|JQ01=Balance sheet"
                + "||[Nexus]|JQ01={1}{A01}={3}{D};{5}{B01,B02}={7~9}{B,C};", String.join("|", lines));
    }
}
