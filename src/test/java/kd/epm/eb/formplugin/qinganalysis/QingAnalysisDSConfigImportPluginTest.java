package kd.epm.eb.formplugin.qinganalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

class QingAnalysisDSConfigImportPluginTest {

    @TempDir
    File dir;

    @BeforeEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.remove();
        HostLog.clear();
    }

    private String importRows(String[]... rows) throws Exception {
        File file = new File(dir, "config.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        assertEquals(0, Host.run("--data", "src/test/resources/integration/rpa.json", "form", "eb_qing_dsconfig_import",
                QingAnalysisDSConfigImportPlugin.class.getName(), "param:model=1", "param:bizmodel=0", "param:dataset=0",
                "param:valuePoolField=[{\"number\":\"Entity\",\"name\":\"Entity\"}]", "set:importtype=\"1\"",
                "upload:attachment=" + file, "click:btn_import"));
        return String.join("\n", HostLog.lines());
    }

    private static final String[] HEAD = {"名称*", "Entity code", "Entity name"};

    /** A configuration file imported: each row's value field with its member goes back to the data source page. */
    @Test
    void configurationImportedIsReturned() throws Exception {
        String out = importRows(HEAD, new String[]{"Group value", "E00", "Group"});
        assertTrue(out.contains("\"importtype\":\"1\""), out);
        assertTrue(out.contains("\\\"name\\\":\\\"Group value\\\""), out);
        assertTrue(out.contains("\\\"dimNumber\\\":\\\"Entity\\\",\\\"members\\\":[{\\\"id\\\":101,\\\"name\\\":\\\"Group\\\",\\\"number\\\":\\\"E00\\\""), out);
    }

    /** Unknown members and repeated member combinations are written beside their rows in the error file. */
    @Test
    void badRowsAreReportedInTheErrorFile() throws Exception {
        String out = importRows(HEAD, new String[]{"A", "E00", ""}, new String[]{"B", "E77", ""}, new String[]{"C", "E00", ""});
        assertTrue(out.contains("[tip] 上传文件有误，详情请查看导出文件"), out);
        String url = out.substring(out.indexOf("[client] download ") + 18).split("\n")[0];
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Entity维度成员不存在，请检查维度成员编码", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("第2行与第4行维度成员组合重复", sheet.getRow(3).getCell(0).getStringCellValue());
        }
    }
}
