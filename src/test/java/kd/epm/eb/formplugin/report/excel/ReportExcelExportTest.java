package kd.epm.eb.formplugin.report.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader;
import kd.epm.eb.formplugin.report.excel.helper.POISheetMergeHelper;
import kd.epm.eb.formplugin.report.submission.dto.ReportBatchSubmitResponse;

class ReportExcelExportTest {

    private static XSSFWorkbook report() {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet("Report1");
        Row head = sheet.createRow(0);
        head.createCell(0).setCellValue("Revenue");
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
        Row row = sheet.createRow(1);
        row.createCell(0).setCellValue(1234.5);
        XSSFCellStyle date = wb.createCellStyle();
        date.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
        row.createCell(1).setCellValue(45000);
        row.getCell(1).setCellStyle(date);
        row.createCell(2).setCellFormula("A2*2");
        return wb;
    }

    @Test
    void aReportSheetWithMergedCellsIsWrittenToAnXlsxAndReadBack(@TempDir Path dir) throws Exception {
        File file = dir.resolve("report.xlsx").toFile();
        try (SXSSFWorkbook base = new SXSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            POISheetMergeHelper.mergeWorkBook(base, report(), "dynamic", new HashMap<>(), null);
            base.write(out);
            base.dispose();
        }
        try (XSSFWorkbook read = new XSSFWorkbook(file)) {
            Sheet sheet = read.getSheet("Report1");
            assertEquals("A1:C1", sheet.getMergedRegion(0).formatAsString());
            assertEquals("A2*2", sheet.getRow(1).getCell(2).getCellFormula());
            XSSFCellStyle style = (XSSFCellStyle) sheet.getRow(1).getCell(1).getCellStyle();
            DataFormatter formatter = new DataFormatter();
            ImportCell dateCell = new ImportCell(ExcelXlsxReader.CellDataType.NUMBER, style.getDataFormat(),
                    style.getDataFormatString(), "45000", "45000");
            assertEquals("2023-03-15", dateCell.getDataValue(formatter));
            ImportCell text = new ImportCell(style.getDataFormat(), null, sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Revenue", text.getDataValue(formatter));
            ImportCell bool = new ImportCell(ExcelXlsxReader.CellDataType.BOOL, (short) 0, null, "0", null);
            assertEquals("FALSE", bool.getDataValue(formatter));
        }
    }

    @Test
    void anExportPastItsTimeIsCancelledAndItsSheetDropped() throws Exception {
        ExportExceptionHelper.getInstance().setTimeout("7", -1);
        try (SXSSFWorkbook base = new SXSSFWorkbook()) {
            assertThrows(KDEpmExportCancelException.class,
                    () -> POISheetMergeHelper.mergeWorkBook(base, report(), "fix", new HashMap<>(), 7L));
            assertEquals(0, base.getNumberOfSheets());
            base.dispose();
        }
    }

    @Test
    void aBatchSubmissionCollectsItsMessagesAndTravelsSerialised() {
        ReportBatchSubmitResponse response = new ReportBatchSubmitResponse();
        response.addSuccessInfo("R01 submitted");
        assertEquals(false, response.hasErrorInfo());
        response.addErrorInfo("R02: entity locked");
        response.setStatus(ReportSubmitResponse.SubmitStatusEnum.ERROR);
        ReportBatchSubmitResponse back = (ReportBatchSubmitResponse) ObjectSerialUtil
                .deSerializedBytes(ObjectSerialUtil.toByteSerialized(response));
        assertTrue(back.hasErrorInfo());
        assertEquals(ReportSubmitResponse.SubmitStatusEnum.ERROR, back.getStatus());
        assertTrue(back.getSuccessInfoList().contains("R01 submitted"));
    }
}
