package kd.epm.eb.formplugin.billimpexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.star.EntryExportStart;
import kd.epm.eb.formplugin.billimpexp.star.EntryImportStart;

public class BillImportTempPluginTest {

    static final String DATA = "src/test/resources/adjust/bill.json";
    private static final String PLUGIN = BillImportTempPlugin.class.getName();

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
    }

    /** A bill selected in its list is exported (head and entries) to an .xlsx, which imported back makes a new bill. */
    @Test
    void exportedBillImportsBackAsNewBill() throws Exception {
        assertEquals(0, Host.run("--data", DATA, "list", "eb_adjustbill", "-", "row:billlistap=0"));
        new BillExportStart("eb_adjustbill").exportData(Host.lastView(), null);
        File file = download("bill.xlsx");
        try (Workbook book = WorkbookFactory.create(file)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("ADJ-001", sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals("E02", sheet.getRow(5).getCell(6).getStringCellValue());
        }
        assertEquals(0, Host.run("form", "eb_billimport", PLUGIN, "param:IMPENTITYKEY=eb_adjustbill",
                "upload:attachmentpanelap=" + file, "click:import"));
        assertTrue(HostLog.lines().contains("[return] IMPORTSUSS"), HostLog.lines().toString());
        DynamicObject[] bills = BusinessDataServiceHelper.load("eb_adjustbill", "id",
                new QFilter[]{new QFilter("id", "!=", 500L)});
        assertEquals(1, bills.length);
        DynamicObjectCollection rows = bills[0].getDynamicObjectCollection("adjdetailentity");
        assertEquals("E02", rows.get(1).getString("entity.number"));
        assertEquals(0, new java.math.BigDecimal("-100.5").compareTo(rows.get(1).getBigDecimal("adjustdata")));
    }

    /** A bill form's entry rows are exported to an .xlsx and imported back, from a form it shows, as new rows. */
    @Test
    void entryRowsExportedImportBackIntoTheEntry() throws Exception {
        assertEquals(0, Host.run("--data", DATA, "form", "eb_adjustbill", "-", "pk:500", "control:adjdetailentity=EntryGrid"));
        FormView bill = Host.lastView();
        new EntryExportStart("adjdetailentity").exportData(bill, null);
        File file = download("entries.xlsx");
        bill.showForm(new FormShowParameter());
        FormView importForm = bill.getShownViews().get(0);
        importForm.getPageCache().put("file_url", SerializationUtils.toJsonString(Collections.singletonList(upload(file))));
        assertTrue(new EntryImportStart("adjdetailentity").importData(importForm, null));
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("adjdetailentity");
        assertEquals(4, rows.size());
        assertEquals("E02", rows.get(3).getString("entity.number"));
    }

    /** A member number that does not exist fails its bill: nothing saved, the file comes back with the reason. */
    @Test
    void unknownMemberNumberIsReportedInTheErrorFile() throws Exception {
        Host.run("--data", DATA, "form", "eb_billimport", PLUGIN, "param:IMPENTITYKEY=eb_adjustbill",
                "control:attachmentpanelap=AttachmentPanel", "click:btndownload");
        File file = new File(download("template.xlsx").getParentFile(), "upload.xlsx");
        try (Workbook book = WorkbookFactory.create(new File(file.getParentFile(), "template.xlsx"))) {
            Sheet sheet = book.getSheetAt(0);
            sheet.createRow(4).createCell(0).setCellValue("ADJ-002");
            sheet.getRow(4).createCell(6).setCellValue("E99");
            try (FileOutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
        }
        assertEquals(0, Host.run("form", "eb_billimport", PLUGIN, "param:IMPENTITYKEY=eb_adjustbill",
                "upload:attachmentpanelap=" + file, "click:import"));
        assertTrue(HostLog.lines().contains("[tip] 成功引入0条数据，失败1条，请查看失败详情"), HostLog.lines().toString());
        try (Workbook book = WorkbookFactory.create(download("errors.xlsx"))) {
            Row row = book.getSheetAt(0).getRow(4);
            assertEquals("entity编码【E99】不存在或不可用", row.getCell(row.getLastCellNum() - 1).getStringCellValue());
        }
        assertEquals(1, BusinessDataServiceHelper.load("eb_adjustbill", "id", null).length);
    }

    private static String upload(File file) throws Exception {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 60);
        }
    }

    /** The file of the last download the client was sent, copied to a temp file of that name. */
    public static File download(String name) throws Exception {
        String url = null;
        for (String line : HostLog.lines()) {
            if (line.startsWith("[client] download ")) {
                url = line.substring("[client] download ".length());
            }
        }
        File file = new File(Files.createTempDirectory("adj").toFile(), name);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
