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

    /** An .xlsx whose rows start at startRow. */
    private File xlsx(int startRow, String[]... rows) throws Exception {
        File file = new File(dir, "map.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + startRow);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        return file;
    }

    private static String cell(String out, int row, int col) throws Exception {
        String url = out.substring(out.indexOf("[client] download ") + 18).split("\n")[0];
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook book = WorkbookFactory.create(in)) {
            return book.getSheetAt(0).getRow(row).getCell(col).getStringCellValue();
        }
    }

    private String upload(String... targets) throws Exception {
        String[][] rows = new String[targets.length][];
        for (int r = 0; r < targets.length; r++) {
            rows[r] = new String[]{"S" + r, "Src " + r, targets[r], "", "启用"};
        }
        File file = xlsx(3, rows);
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
        assertEquals("不是维度[Entity]的明细成员或者成员不存在", cell(out, 4, 5));
    }

    private String uploadModelMap(String[]... rows) throws Exception {
        String[][] all = new String[rows.length + 1][];
        all[0] = new String[]{"*源成员编码", "*目标成员编码", "*状态"};
        System.arraycopy(rows, 0, all, 1, rows.length);
        File file = xlsx(2, all);
        assertEquals(0, Host.run("--data", "src/test/resources/integration/rpa.json", "form", "eb_dimmember_upload",
                DimMemberUploadPlugin.class.getName(), "parent:eb_modelmembermap", "param:srcModel=1", "param:srcDimNumber=Entity",
                "param:srcViewId=0", "param:tarModel=1", "param:tarDimNumber=Entity", "param:tarViewId=0",
                "upload:attachmentpanelap=" + file, "click:btnok"));
        return String.join("\n", HostLog.lines());
    }

    /** Member maps between models uploaded: source and target members with their names come back. */
    @Test
    void modelMemberMapsUploadedAreReturned() throws Exception {
        uploadModelMap(new String[]{"E00", "E00", "1"});
        assertEquals("[{\"srcmembername\":\"Group\",\"srcmembernumber\":\"E00\",\"state\":true,\"tarmembername\":\"Group\",\"tarmembernumber\":\"E00\"}]",
                com.alibaba.fastjson.JSON.toJSONString(Host.lastView().getReturnData()));
    }

    /** One unknown member refuses the whole file: nothing returns, the row's errors are in the error file. */
    @Test
    void unknownModelMembersRefuseTheFile() throws Exception {
        String out = uploadModelMap(new String[]{"E00", "E00", "1"}, new String[]{"E77", "E88", "1"});
        assertTrue(out.contains("[return] []") && out.contains("[tip] 导入失败，请查看错误详情。"), out);
        assertEquals("源成员编码不存在E77,目标成员编码不存在E88", cell(out, 4, 0));
    }
}
