package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;

/** The examine report screen's export and the events it sends to its custom control, called as that screen does. */
class ExamineCheckReportExportPluginTest {

    private IFormView view;

    @BeforeEach
    void open() {
        EntityStore.clear();
        HostLog.clear();
        assertEquals(0, Host.run("--data", "src/test/resources/examine/checkreport.json", "form", "eb_examinecheckreport", "-",
                "control:customcontrolap=CustomControl"));
        view = Host.lastView();
    }

    @Test
    void checkReportExportedToAnXlsxReadBack() throws Exception {
        ExamineCheckReportExportPlugin.getInstance().exportDataByReportIdsNew(view, Arrays.asList(900L), 1L);
        String file = HostLog.lines().stream().filter(l -> l.startsWith("[tempfile] ")).findFirst().get().substring(11);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            assertEquals("检查结果", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            Row row = book.getSheetAt(0).getRow(1);
            assertEquals("不通过", row.getCell(0).getStringCellValue());
            assertEquals("Revenue equals detail", row.getCell(2).getStringCellValue());
            assertEquals(20.5, row.getCell(7).getNumericCellValue());
            assertEquals("Head office", row.getCell(8).getStringCellValue());
            assertEquals("2026-12-01 09:30:00", row.getCell(16).getStringCellValue());
        }
        assertTrue(HostLog.lines().get(HostLog.lines().size() - 1).startsWith("[client] download "));
    }

    @Test
    void deletedReportIsRefused() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> ExamineCheckReportExportPlugin.getInstance().exportDataByReportIdsNew(view, Collections.singletonList(1L), 1L));
        assertEquals("当前勾稽报告不存在，可能已被删除，请关闭页面重新打开。", e.getMessage());
    }

    @Test
    void eventsReachTheCustomControl() {
        ExamineCustomEvent events = ExamineCustomEvent.getInstance();
        events.updateRowAnnotation(view, Collections.singletonList(new ExamineCheckReportV2(900L, "checked", "Admin", null)));
        events.sendFiltersEvent(view, "E01");
        List<String> lines = HostLog.lines();
        assertTrue(lines.contains("[control] customcontrolap data {\"data\":[{\"annotator\":\"Admin\",\"id\":900,\"remark\":\"checked\"}],"
                + "\"dataType\":\"UPDATE_ROW_ANNOTATION\"}"), lines.toString());
        assertTrue(lines.get(lines.size() - 1).contains("\"data\":\"E01\""));
    }
}
