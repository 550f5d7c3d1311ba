package kd.epm.eb.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.billimpexp.BillImportTempPluginTest;

class EntityMemberImportTest {

    @TempDir
    File dir;

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    /** Rows from the template's fourth row: number, name, then the plug-in's own columns. */
    static File xlsx(File dir, String[]... rows) throws IOException {
        File file = new File(dir, "members.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 3);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
        }
        return file;
    }

    static void run(String plugin, String dimension, File file, String mode) {
        assertEquals(0, Host.run("--data", "src/test/resources/dimensions/memberimport.json", "form", "epm_dimmemimport",
            plugin, "param:model=1", "param:dimensionNumber=" + dimension, "control:attachmentpanelap=AttachmentPanel",
            "set:newandcover=" + mode, "upload:attachmentpanelap=" + file.getPath(), "click:btnok"));
    }

    private static DynamicObject member(String number) {
        return QueryServiceHelper.queryOne("epm_entitymembertree", "id,name,parent,longnumber,isleaf,isinnerorg",
            new QFilter[]{new QFilter("number", "=", number)});
    }

    @Test
    void membersAreStoredUnderTheirParentsAndExistingOnesUpdated() throws Exception {
        run(EntityMemberImport.class.getName(), "Entity", xlsx(dir,
            new String[]{"E3", "Org 3", "", "E2", "减(-)"},
            new String[]{"E2", "Org 2", "O2", "", "", "内部往来组织"},
            new String[]{"E1", "Org 1 renamed"},
            new String[]{"E4offsetentry", "Offset"}), "2");
        DynamicObject e2 = member("E2");
        assertEquals(100L, e2.getLong("parent"));
        assertEquals(e2.getLong("id"), member("E3").getLong("parent"));
        assertEquals("Entity!E2!E3", member("E3").getString("longnumber"));
        assertTrue(e2.getBoolean("isinnerorg") && !e2.getBoolean("isleaf"));
        assertEquals("Org 1 renamed", member("E1").getString("name"));
        assertEquals(null, member("E4offsetentry"));
        assertEquals(1, QueryServiceHelper.query("epm_icmembertree", "id", new QFilter[]{new QFilter("number", "=", "E2"),
            new QFilter("parent", "=", 131L)}).size());
        try (Workbook book = WorkbookFactory.create(BillImportTempPluginTest.download("errors.xlsx"))) {
            assertEquals("不能使用offsetentry结尾的编码", book.getSheetAt(0).getRow(6).getCell(16).getStringCellValue());
        }
    }

    @Test
    void appendingRefusesExistingMembersAndUnknownParents() throws Exception {
        run(EntityMemberImport.class.getName(), "Entity", xlsx(dir,
            new String[]{"E1", "Org 1 renamed"},
            new String[]{"E9", "Org 9", "", "X"}), "1");
        assertEquals("Org 1", member("E1").getString("name"));
        assertEquals(null, member("E9"));
        try (Workbook book = WorkbookFactory.create(BillImportTempPluginTest.download("errors.xlsx"))) {
            assertEquals("编码已存在，追加时不能更新已有成员。", book.getSheetAt(0).getRow(3).getCell(16).getStringCellValue());
            assertEquals("上级编码X不存在。", book.getSheetAt(0).getRow(4).getCell(16).getStringCellValue());
        }
    }

    @Test
    void theTemplateHasTheOrgColumns() throws Exception {
        assertEquals(0, Host.run("--data", "src/test/resources/dimensions/memberimport.json", "form", "epm_dimmemimport",
            EntityMemberImport.class.getName(), "param:model=1", "param:dimensionNumber=Entity",
            "control:attachmentpanelap=AttachmentPanel", "click:btndownload"));
        try (Workbook book = WorkbookFactory.create(BillImportTempPluginTest.download("template.xlsx"))) {
            Row header = book.getSheetAt(0).getRow(2);
            assertEquals("组织—导入", book.getSheetAt(0).getSheetName());
            assertEquals("*编码|简称|上级编码|往来组织类型|说明", header.getCell(0).getStringCellValue() + "|" + header.getCell(2).getStringCellValue()
                + "|" + header.getCell(3).getStringCellValue() + "|" + header.getCell(5).getStringCellValue() + "|" + header.getCell(15).getStringCellValue());
        }
    }
}
