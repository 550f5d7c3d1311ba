package kd.epm.eb.formplugin.rpa.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

class EbReportDataServiceTest {

    /** The template's model is given in the data file as JSON: page dimensions Entity, BudgetPeriod, Version, DataType;
     *  columns Revenue, Cost; a fixed row of all products, then a float area of the products. */
    private static void load() {
        EntityStore.clear();
        ModelCacheContext.remove();
        assertEquals(0, Host.run("--data", "src/test/resources/integration/rpareport.json", "form", "eb_rpa_scheme", "-"));
    }

    /** The scheme's report for Corp 1 (the Income template has no report process for it) goes from the cube to an
     *  xlsx sheet: the float rows are the products with data, and their range is handed back for the robot's INI. */
    @Test
    void reportOfTheSchemeExportedFromTheCubeToAnXlsx(@TempDir File dir) throws Exception {
        load();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(70L, "eb_rpa_scheme");
        Map<Long, Map<Integer, String>> floatRows = new HashMap<>();
        Workbook workbook = EbReportDataService.getInstance().createWorkbook(scheme, 102L, "Corp1", floatRows);
        File file = new File(dir, "Corp1.xlsx");
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        StringBuilder read = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            assertEquals(1, book.getNumberOfSheets());
            DataFormatter formatter = new DataFormatter();
            for (Row row : book.getSheet("Balance sheet")) {
                for (int c = 0; c < 3; c++) {
                    read.append(formatter.formatCellValue(row.getCell(c))).append(c < 2 ? "," : ";");
                }
            }
        }
        assertEquals(",Revenue,Cost;All products,160,40;Product 1,100,40;Product 2,60,;", read.toString());
        assertEquals(Collections.singletonMap(61L, Collections.singletonMap(0, "3~4")), floatRows);
        assertEquals("Corp1", QueryServiceHelper.queryOne("eb_reportexportlog", "filename", null).getString("filename"));
        Map<Long, Map<String, Object>> data = EbReportDataService.getInstance().getReportData(scheme, 102L, "Corp1", new HashMap<>());
        assertEquals("60", data.get(61L).get("3#B").toString());
    }

    /** No template of the scheme has a report process for Corp 2: nothing is exported. */
    @Test
    void entityWithoutReportProcessExportsNothing() throws Exception {
        load();
        assertNull(EbReportDataService.getInstance().createWorkbook(BusinessDataServiceHelper.loadSingle(70L, "eb_rpa_scheme"),
                103L, "Corp2", new HashMap<>()));
    }
}
