package kd.epm.eb.formplugin.centerscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

class CentralSchemeImportPluginTest {

    private static final String[] TITLES = {"归口方案编码*", "归口方案名称*", "业务模型编码*", "业务模型名称", "归口组织编码*", "归口组织名称",
            "审批编制组织编码*", "审批编制组织名称", "审批编制组织范围*", "审批科目编码*", "审批科目名称", "审批科目范围*", "审批人编码*", "审批人名称", "状态*"};

    @TempDir
    File dir;

    @BeforeEach
    void reset() {
        EntityStore.clear();
        HostLog.clear();
        ModelCacheContext.remove();
        for (String table : new String[]{"t_eb_centralschemeorg", "t_eb_centralschemeaccount", "t_eb_centralschemechecker"}) {
            DB.execute(DBRoute.of("epm"), "delete from " + table);
        }
    }

    private String xlsx(String[]... rows) throws Exception {
        File file = new File(dir, "schemes.xlsx");
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        return file.getPath();
    }

    private static int run(String... steps) {
        List<String> args = new ArrayList<>(Arrays.asList("--data", "src/test/resources/bills/centralscheme.json",
                "form", "eb_centralschemeimport", CentralSchemeImportPlugin.class.getName(), "param:model=1",
                "control:attachmentpanelap=AttachmentPanel"));
        args.addAll(Arrays.asList(steps));
        return Host.run(args.toArray(new String[0]));
    }

    /** A scheme with two approving orgs is stored with its orgs (collected under their common parent), account and approvers. */
    @Test
    void schemesUploadedAndStored() throws Exception {
        String file = xlsx(TITLES,
                new String[]{"CS01", "差旅方案", "BM01", "", "E00", "", "E01", "", "所有下级（含自身）", "A01", "", "仅自身", "u01", "", "启用"},
                new String[]{"", "", "", "", "", "", "E02", "", "仅自身", "", "", "", "u02", "", ""});
        assertEquals(0, run("upload:attachmentpanelap=" + file, "click:btnok"));
        assertTrue(HostLog.lines().contains("[success] 导入成功。"), HostLog.lines().toString());
        DynamicObject scheme = EntityStore.rows("eb_centralscheme").stream().filter(r -> "CS01".equals(r.getString("number")))
                .findFirst().get();
        assertEquals(41L, scheme.getLong("bizrange"));
        assertEquals(101L, scheme.getLong("entitynumber"));
        long id = scheme.getLong("id");
        assertEquals("102:50:101,103:10:101", DB.query(DBRoute.of("epm"), "select forgid, forgscope, fcollectorgid from "
                + "t_eb_centralschemeorg where fid = ? order by fseq", new Object[]{id}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + ":" + rs.getInt(2) + ":" + rs.getLong(3));
                    }
                    return String.join(",", rows);
                }));
        assertEquals(4, (int) DB.query(DBRoute.of("epm"), "select count(*) from t_eb_centralschemechecker", null,
                rs -> rs.next() ? rs.getInt(1) : 0));
    }

    /** The same scheme on two scheme rows with the same collecting org keeps the approving orgs and approvers of both. */
    @Test
    void schemeOnTwoRowsKeepsBothBlocks() throws Exception {
        String file = xlsx(TITLES,
                new String[]{"CS02", "会议方案", "BM01", "", "E00", "", "E01", "", "仅自身", "A01", "", "仅自身", "u01", "", "启用"},
                new String[]{"CS02", "会议方案", "BM01", "", "E00", "", "E02", "", "仅自身", "A01", "", "仅自身", "u02", "", "启用"});
        assertEquals(0, run("upload:attachmentpanelap=" + file, "click:btnok"));
        assertTrue(HostLog.lines().contains("[success] 导入成功。"), HostLog.lines().toString());
        long id = EntityStore.rows("eb_centralscheme").stream().filter(r -> "CS02".equals(r.getString("number")))
                .findFirst().get().getLong("id");
        assertEquals("102,103", DB.query(DBRoute.of("epm"), "select forgid from t_eb_centralschemeorg where fid = ? order by forgid",
                new Object[]{id}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(String.valueOf(rs.getLong(1)));
                    }
                    return String.join(",", rows);
                }));
    }

    /** Nothing uploaded is refused; a row its checks reject comes back in a real error file with the reasons. */
    @Test
    void rejectedRowReported() throws Exception {
        assertEquals(1, run("click:btnok"));
        assertTrue(HostLog.lines().contains("[exception] kd.bos.exception.KDBizException: 请先上传附件。"));
        HostLog.clear();
        String file = xlsx(TITLES,
                new String[]{"CS09", "Bad", "BM01", "", "E00", "", "E01", "", "bogus", "A01", "", "仅自身", "u09", "", "关闭"});
        assertEquals(0, run("upload:attachmentpanelap=" + file, "click:btnok"));
        assertTrue(HostLog.lines().contains("[tip] 导入出错，请查看导入错误详情。"));
        String path = HostLog.lines().stream().filter(l -> l.startsWith("[tempfile] ") && l.endsWith("导入错误详情.xlsx"))
                .findFirst().get().substring(11);
        try (Workbook wb = WorkbookFactory.create(new File(path))) {
            assertEquals("体系中已存在该编码的方案,审批编制组织范围不合法,不存在该审批人",
                    new DataFormatter().formatCellValue(wb.getSheetAt(0).getRow(3).getCell(0)));
        }
        assertEquals(1, EntityStore.rows("eb_centralscheme").size());
    }
}
