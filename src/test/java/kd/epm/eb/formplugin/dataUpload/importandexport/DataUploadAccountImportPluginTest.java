package kd.epm.eb.formplugin.dataUpload.importandexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;

class DataUploadAccountImportPluginTest {

    @TempDir
    File dir;

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** Account maps imported from .xlsx (data from row 4) against the known source/target accounts and periods. */
    private String importRows(String[]... rows) throws Exception {
        File file = new File(dir, "accounts.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 3);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        String periods = SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList("P01", "P02")));
        assertEquals(0, Host.run("form", "eb_dataupload_accountimport", DataUploadAccountImportPlugin.class.getName(),
                "param:KEY_MODEL_ID=1", "param:srcBussModel=0", "param:tarBussModel=0",
                "param:sourceAccount=" + JSON.toJSONString("[\"A01\",\"A02\"]"), "param:targetAccount=" + JSON.toJSONString("[\"B01\"]"), "param:BudgetPeriodCache=" + periods,
                "upload:attachmentpanelap=" + file, "click:btnok"));
        return String.join("\n", HostLog.lines());
    }

    @Test
    void accountMapsImportedAreReturned() throws Exception {
        importRows(new String[]{"A01", "", "B01", "", "1", "P01", "", "P02"});
        assertEquals("[{\"accountStatus\":\"1\",\"endDate\":\"P02\",\"srcdimNumber\":\"A01\",\"startDate\":\"P01\",\"trgdimNumber\":\"B01\"}]",
                JSON.toJSONString(Host.lastView().getReturnData()));
    }

    /** Unknown accounts and periods are written beside their row in the error file and nothing is returned. */
    @Test
    void unknownAccountsAndPeriodsAreReported() throws Exception {
        String out = importRows(new String[]{"A01", "", "B01", "", "1", "P01", "", "P02"},
                new String[]{"A09", "", "B01", "", "1", "P07", "", ""});
        assertTrue(out.contains("[tip] 导入失败，请查看错误详情。"), out);
        String url = out.substring(out.indexOf("[client] download ") + 18).split("\n")[0];
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook book = WorkbookFactory.create(in)) {
            assertEquals("A09源科目编码不存在！；P07生效起始期间编码不存在！", book.getSheetAt(0).getRow(4).getCell(0).getStringCellValue());
        }
    }
}
