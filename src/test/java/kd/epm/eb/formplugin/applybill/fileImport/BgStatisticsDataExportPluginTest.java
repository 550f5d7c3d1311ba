package kd.epm.eb.formplugin.applybill.fileImport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

import kd.bos.host.Host;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.applybill.exportcol.BaseExportCol;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.shrek.stub.ShrekServer;

/** Statistics of a summary bill and the bills it collects, by account, exported to an .xlsx and read back. */
class BgStatisticsDataExportPluginTest {

    @BeforeEach
    void load() {
        EntityStore.clear();
        ShrekServer.get().clear();
        ModelCacheContext.remove();
        assertEquals(0, Host.run("--data", "src/test/resources/rules/model.json", "--data",
                "src/test/resources/bills/statistics.json", "form", "eb_bgapplybill", "-", "pk:81"));
    }

    @Test
    void statisticsExported() throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(export(Collections.singletonList("Account"), "m1+m2", BigDecimal.ONE))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(new HashSet<>(Arrays.asList("SUM-1", "AB-1", "AB-2")),
                    new HashSet<>(Arrays.asList(sheet.getRow(0).getCell(0).getStringCellValue().split(","))));
            assertEquals("Channel 渠道收入 15.00 0.00 15.00", line(sheet.getRow(2)));
            assertEquals("Online   线上 10.00 2.50 12.50", line(sheet.getRow(3)));
            assertEquals("Store   门店 5.00  5.00", line(sheet.getRow(4)));
            assertEquals(1, book.getNumberOfSheets());
        }
    }

    /** Without a statistics dimension the rows get their calculated column and the unit too; a bad formula is refused. */
    @Test
    void plainExportAndBadFormula() throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(export(Collections.emptyList(), "m1+m2", BigDecimal.TEN))) {
            assertEquals("Online 线上 1.00 0.25 1.25", line(book.getSheetAt(0).getRow(2)));
            assertEquals("Store 门店 0.50  0.50", line(book.getSheetAt(0).getRow(3)));
        }
        try (XSSFWorkbook book = new XSSFWorkbook(export(Collections.emptyList(), "m1*2-m2", BigDecimal.ONE))) {
            assertEquals("Online 线上 10.00 2.50 17.50", line(book.getSheetAt(0).getRow(2)));
        }
        KDBizException e = assertThrows(KDBizException.class, () -> export(Collections.singletonList("Account"), "(m1+m2", BigDecimal.ONE));
        assertTrue(e.getMessage().contains("unmatched ("), e.getMessage());
    }

    private static File export(List<String> statisticsDims, String formula, BigDecimal unit) throws Exception {
        List<BaseExportCol> cols = Arrays.asList(new BaseExportCol("Entity", "组织", ColumnEnum.RowDimension),
                new BaseExportCol("Account", "科目", ColumnEnum.RowDimension), new BaseExportCol("m1", "1月", ColumnEnum.Measure),
                new BaseExportCol("m2", "2月", ColumnEnum.Measure), new BaseExportCol("m3", "合计", ColumnEnum.Cal));
        Map<String, Map<String, Map<String, String>>> data = new HashMap<>();
        data.put("col", new HashMap<>());
        data.get("col").put("m1", Collections.singletonMap("BudgetPeriod", "M01"));
        data.get("col").put("m2", Collections.singletonMap("BudgetPeriod", "M02"));
        data.get("col").put("m3", new HashMap<>());
        data.put("row", new LinkedHashMap<>());
        data.get("row").put("0", row("Online"));
        data.get("row").put("1", row("Store"));
        // as the apply bill's edit plug-in does on the bill the Host opened
        String billNumber = (String) Host.lastView().getModel().getValue("billnumber");
        return BgStatisticsDataExportPlugin.getInstance().exportData(billNumber, 1L, 300L, 61L, null,
                ModelCacheContext.getOrCreate(1L), cols, data, Collections.singletonMap("Metric", "Money"),
                Collections.singletonMap("fm3", formula), unit, statisticsDims, null);
    }

    private static Map<String, String> row(String account) {
        Map<String, String> row = new HashMap<>();
        row.put("Entity", "North");
        row.put("Account", account);
        return row;
    }

    private static String line(Row row) {
        StringBuilder text = new StringBuilder();
        for (int i = 2; i < row.getLastCellNum(); i++) {
            text.append(i == 2 ? "" : " ").append(row.getCell(i).getStringCellValue());
        }
        return text.toString();
    }
}
