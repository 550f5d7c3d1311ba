package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class DataIntegrationLogDetListPluginTest {

    private static final String PLUGIN = DataIntegrationLogDetListPlugin.class.getName();
    private static final String DATA = "src/test/resources/integration/logdet.json";

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** Export downloads the log's failed rows (integration number, name, message, data) below the template's head. */
    @Test
    void exportDownloadsTheFailedRowsOfTheLog() throws Exception {
        assertEquals(0, Host.run("--data", DATA, "list", "eb_integration_logdet", PLUGIN, "param:logId=7", "item:btn_export"));
        List<String> rows = exportedRows();
        assertEquals(1, rows.size(), rows.toString());
        assertEquals("3:INT01|Sales import|member A01 not found|{\"Account\":\"A01\"}", rows.get(0));
    }

    /** With the log sign logAllMapData on, every mapped row of the log is exported, failed or not. */
    @Test
    void withLogAllMapDataEveryRowOfTheLogIsExported() throws Exception {
        assertEquals(0, Host.run("--data", DATA, "--data", "src/test/resources/integration/logsign.json", "list",
                "eb_integration_logdet", PLUGIN, "param:logId=7", "item:btn_export"));
        List<String> rows = exportedRows();
        assertEquals(2, rows.size(), rows.toString());
        assertTrue(rows.get(1).startsWith("4:INT01|Sales import||"), rows.get(1));
    }

    private static List<String> exportedRows() throws Exception {
        String url = null;
        for (String line : HostLog.lines()) {
            if (line.startsWith("[client] download ")) {
                url = line.substring("[client] download ".length());
            }
        }
        assertTrue(url != null && url.contains(java.net.URLEncoder.encode("数据集成错误日志", "UTF-8")), HostLog.lines().toString());
        List<String> rows = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("方案编码", sheet.getRow(2).getCell(0).getStringCellValue());
            for (Row row : sheet) {
                if (row.getRowNum() < 3) {
                    continue;
                }
                StringBuilder sb = new StringBuilder().append(row.getRowNum()).append(':');
                for (int c = 0; c < 4; c++) {
                    sb.append(c > 0 ? "|" : "").append(row.getCell(c) == null ? "" : row.getCell(c).getStringCellValue());
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }
}
