package kd.epm.eb.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;

class DimMembPermImportPluginTest {

    private static final String[] OPEN = {"--data", "src/test/resources/perm/dimperm.json", "form", "eb_dimmembpermimport",
            DimMembPermImportPlugin.class.getName(), "param:formType=member", "param:model=1", "param:dimensions=Entity",
            "control:attachmentpanelap=AttachmentPanel", "app:eb"};

    @TempDir
    File dir;

    @BeforeEach
    void reset() {
        PermTestSupport.reset();
    }

    @Test
    void filledTemplateIsStoredLoggedAndReadByThePermissionChecks() throws Exception {
        String upload = fillTemplate(new String[][] {
                {"用户", "u02", "Alice", "Entity", "", "E01", "", "N", "Y", "Y", "N"},
                {"用户", "u04", "Carol", "Entity", "", "E00", "", "Y", "Y", "N", "N"},
                {"用户", "u99", "Nobody", "Entity", "", "E01", "", "N", "Y", "N", "N"},
                {"用户", "u03", "Bob", "Entity", "", "E99", "", "N", "Y", "N", "N"}});
        List<String> lines = run("upload:attachmentpanelap=" + upload, "click:btnok");
        assertTrue(lines.contains("[tip] 部分插入成功,已下载对应错误文件"), lines.toString());
        assertFalse(EntityStore.rows("bos_log_operation").isEmpty());
        assertTrue(canDo(4L, DimMembPermType.READ, 102L) && !canDo(4L, DimMembPermType.WRITE, 102L));
        assertTrue(canDo(2L, DimMembPermType.WRITE, 102L) && !canDo(2L, DimMembPermType.READ, 101L));
        Map<Integer, String> errors = errors(lines);
        assertEquals("用户u99为空或者不存在", errors.get(7));
        assertTrue(errors.get(8).contains("E99"), errors.toString());
        assertEquals(2, errors.size());
    }

    @Test
    void aFileAfterOneWithErrorsIsJudgedOnItsOwnRows() throws Exception {
        File first = new File(dir, "first.xlsx");
        Files.copy(Paths.get(fillTemplate(new String[][] {
                {"用户", "u99", "Nobody", "Entity", "", "E01", "", "N", "Y", "N", "N"}})), first.toPath());
        String second = fillTemplate(new String[][] {
                {"用户", "u02", "Alice", "Entity", "", "E01", "", "N", "Y", "Y", "N"}});
        List<String> lines = run("upload:attachmentpanelap=" + first.getPath(), "upload:attachmentpanelap=" + second, "click:btnok");
        assertEquals("[tip] 导入失败,已下载对应错误文件", lines.stream().filter(l -> l.startsWith("[tip] ")).findFirst().get());
        assertTrue(lines.contains("[return] 导入成功。"), lines.toString());
        assertTrue(canDo(2L, DimMembPermType.WRITE, 102L));
    }

    @Test
    void importWithoutAnUploadIsRefused() {
        assertEquals(1, Host.run(PermTestSupport.args(OPEN, "click:btnok")));
        List<String> lines = HostLog.lines();
        assertEquals("[exception] kd.bos.exception.KDBizException: 请先上传导入数据", lines.get(lines.size() - 1));
    }

    private static boolean canDo(long userId, DimMembPermType type, long memberId) {
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(1L, 0L, Arrays.asList("Entity"), userId, type);
        return checker.check(Collections.singletonMap("Entity", new MemberItem(true, memberId)));
    }

    // The error file's details by row.
    private static Map<Integer, String> errors(List<String> lines) throws Exception {
        String file = lines.stream().filter(l -> l.startsWith("[tempfile] ") && l.contains("报错")).findFirst().get().substring(11);
        Map<Integer, String> errors = new HashMap<>();
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            for (int r = 5; r <= book.getSheetAt(0).getLastRowNum(); r++) {
                XSSFRow row = book.getSheetAt(0).getRow(r);
                if (row.getCell(11) != null) {
                    errors.put(r, row.getCell(11).getStringCellValue());
                }
            }
        }
        return errors;
    }

    // Downloads the import template, fills its data rows and returns the filled file.
    private String fillTemplate(String[][] rows) throws Exception {
        List<String> lines = run("click:btndwntemp");
        String template = lines.stream().filter(l -> l.startsWith("[tempfile] ")).findFirst().get().substring(11);
        File filled = new File(dir, "perm.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(template))) {
            XSSFSheet sheet = book.getSheetAt(0);
            assertEquals("M01", sheet.getRow(0).getCell(1).getStringCellValue());
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = sheet.createRow(5 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            sheet.getRow(2).createCell(1).setCellValue("Entity");
            try (FileOutputStream out = new FileOutputStream(filled)) {
                book.write(out);
            }
        }
        HostLog.clear();
        return filled.getPath();
    }

    private static List<String> run(String... steps) {
        assertEquals(0, Host.run(PermTestSupport.args(OPEN, steps)));
        return HostLog.lines();
    }
}
