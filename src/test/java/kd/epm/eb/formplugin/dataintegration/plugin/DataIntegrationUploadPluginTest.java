package kd.epm.eb.formplugin.dataintegration.plugin;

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

class DataIntegrationUploadPluginTest {

    @TempDir
    File dir;

    @BeforeEach
    void reset() {
        EntityStore.clear();
        ModelCacheContext.remove();
        HostLog.clear();
    }

    private String upload(String... targets) throws Exception {
        File file = new File(dir, "map.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < targets.length; r++) {
                Row row = sheet.createRow(r + 3);
                String[] cells = {"S" + r, "Src " + r, targets[r], "", "启用"};
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            wb.write(out);
        }
        assertEquals(0, Host.run("--data", "src/test/resources/integration/rpa.json", "form", "eb_integration_upload",
                DataIntegrationUploadPlugin.class.getName(), "param:model=1", "param:type=input", "param:dimNumber=Entity",
                "param:viewId=0", "param:datasetId=0", "upload:attachmentpanelap=" + file, "click:btnok"));
        return String.join("\n", HostLog.lines());
    }

    /** Member maps uploaded from .xlsx come back to the scheme: source, target member with its name, enabled. */
    @Test
    void memberMapsUploadedAreReturned() throws Exception {
        upload("E00");
        assertEquals("[{\"aName\":\"Group\",\"aNum\":\"E00\",\"sName\":\"Src 0\",\"sNum\":\"S0\",\"state\":true}]",
                com.alibaba.fastjson.JSON.toJSONString(Host.lastView().getReturnData()));
    }

    /** A row whose target is no leaf member of the dimension is reported in the error file; nothing returns. */
    @Test
    void unknownTargetMemberIsReported() throws Exception {
        String out = upload("E00", "E99");
        assertTrue(!out.contains("[return]"), out);
        String url = out.substring(out.indexOf("[client] download ") + 18).split("\n")[0];
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook book = WorkbookFactory.create(in)) {
            assertEquals("不是维度[Entity]的明细成员或者成员不存在", book.getSheetAt(0).getRow(4).getCell(5).getStringCellValue());
        }
    }

    /** The EAS models come from the integration cloud; a model's dimension groups picked are returned. */
    @Test
    void easDimensionGroupIsPicked() {
        assertEquals(0, Host.run("--data", "src/test/resources/integration/eas.json", "form", "eb_integration_easlist",
                DataIntegrationEasListPlugin.class.getName(), "control:searchap=Search", "param:dsNumber=EAS01",
                "node:easmodeltree=0", "row:entryentity=0", "click:btnok"));
        String out = String.join("\n", HostLog.lines());
        assertTrue(out.contains("[value] entryentity[0].dimgroup = Entity-ORG;Account-ACCT;"), out);
        assertTrue(out.contains("\\\"srcNumber\\\":\\\"ACCT\\\",\\\"srcName\\\":\\\"Acct\\\",\\\"dimNumber\\\":\\\"Account\\\""), out);
        assertTrue(out.contains("\"easModel\":\"BS01\""), out);
    }
}
