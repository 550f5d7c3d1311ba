package kd.epm.eb.formplugin.dimension.dimensionrelation;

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

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.formplugin.billimpexp.BillImportTempPluginTest;

class DimensionRelationUploadPluginTest {

    private static final String[] HEAD = {"组织(Entity)", "范围(EntityRange)", "产品(Product)", "范围(ProductRange)", "状态(status)"};

    @TempDir
    File dir;

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
    }

    private void upload(String[]... rows) throws IOException {
        File xlsx = new File(dir, "relations.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = book.createSheet();
            String[][] all = new String[rows.length + 1][];
            all[0] = HEAD;
            System.arraycopy(rows, 0, all, 1, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < all[r].length; c++) {
                    row.createCell(c).setCellValue(all[r][c]);
                }
            }
            book.write(out);
        }
        DimRelation relation = new DimRelation(700L, "R1", "Rel", 1L, true);
        relation.addEntry(new DimRelationEntry(1, 10L, "Entity", "Entity", 0L, 0L));
        relation.addEntry(new DimRelationEntry(2, 12L, "Product", "Product", 0L, 0L));
        assertEquals(0, Host.run("--data", "src/test/resources/dimensions/model.json", "form", "epm_dimrelationupload",
            DimensionRelationUploadPlugin.class.getName(), "param:model=1", "param:currentNodeId=\"700\"",
            "param:head=[\"" + String.join("\",\"", HEAD) + "\"]", "param:property={}", "parent:epm_dimrelationlist",
            "parentcache:dimRelation=" + SerializationUtils.serializeToBase64(relation),
            "control:attachmentpanelap=AttachmentPanel", "upload:attachmentpanelap=" + xlsx.getPath(), "click:btnok"));
    }

    @Test
    void relationRowsAreStored() throws IOException {
        upload(new String[]{"E1", "仅自身", "P1", "仅自身", "启用"});
        assertEquals(1, QueryServiceHelper.query("epm_dimmemberrelation", "id",
            new QFilter[]{new QFilter("dimension1", "=", 101L), new QFilter("dimension2", "=", 121L)}).size());
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[return] {") && l.contains("count=1")));
    }

    @Test
    void aRowWithAnUnknownMemberIsReported() throws Exception {
        upload(new String[]{"E1", "仅自身", "X9", "仅自身", "启用"});
        assertTrue(HostLog.lines().stream().anyMatch(l -> l.startsWith("[return] {") && l.contains("count=-1")));
        assertEquals(0, QueryServiceHelper.query("epm_dimmemberrelation", "id", new QFilter[0]).size());
        try (Workbook book = WorkbookFactory.create(BillImportTempPluginTest.download("errors.xlsx"))) {
            StringBuilder text = new StringBuilder();
            book.getSheetAt(0).forEach(row -> row.forEach(cell -> text.append(cell.getStringCellValue()).append('|')));
            assertTrue(text.toString().contains("X9不是维度[Product]的成员"), text.toString());
        }
    }
}
