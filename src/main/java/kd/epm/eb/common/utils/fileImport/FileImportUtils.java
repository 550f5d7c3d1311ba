package kd.epm.eb.common.utils.fileImport;

import java.util.Map;

import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 文件引入：按 ImportEntity 生成引入模板（第 1 行标题、第 2 行说明、第 3 行表头，数据从第 4 行起），及单元格读写
 */
public class FileImportUtils {

    /** 表头所在行（从 0 开始） */
    private static final int HEADER_ROW = 2;
    /** 下拉选项作用到的最后一行 */
    private static final int LAST_DATA_ROW = 10000;

    private ImportEntity importEntity;

    public static FileImportUtils getInstance() {
        return new FileImportUtils();
    }

    public static FileImportUtils getInstance(ImportEntity importEntity) {
        FileImportUtils utils = new FileImportUtils();
        utils.importEntity = importEntity;
        return utils;
    }

    /** 生成引入模板 */
    public Workbook createImportTemplate() {
        XSSFWorkbook workbook = new XSSFWorkbook();
        String title = importEntity.getSheetTitle();
        XSSFSheet sheet = title == null || title.isEmpty() ? workbook.createSheet()
                : workbook.createSheet(WorkbookUtil.createSafeSheetName(title));
        Map<String, Header> headers = importEntity.getSheetHeaderMap();
        int colCount = 1;
        for (String key : headers.keySet()) {
            colCount = Math.max(colCount, Integer.parseInt(key) + 1);
        }
        Cell titleCell = getCell(getRow(sheet, 0), 0);
        titleCell.setCellValue(title == null ? "" : title);
        titleCell.setCellStyle(titleStyle(workbook));
        Cell notesCell = getCell(getRow(sheet, 1), 0);
        notesCell.setCellValue(importEntity.getSheetNotes() == null ? "" : importEntity.getSheetNotes());
        notesCell.setCellStyle(notesStyle(workbook));
        if (colCount > 1) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, colCount - 1));
            sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, colCount - 1));
        }
        CellStyle headerStyle = headerStyle(workbook, false);
        CellStyle mustStyle = headerStyle(workbook, true);
        XSSFRow headerRow = getRow(sheet, HEADER_ROW);
        for (Map.Entry<String, Header> entry : headers.entrySet()) {
            int col = Integer.parseInt(entry.getKey());
            Header header = entry.getValue();
            XSSFCell cell = getCell(headerRow, col);
            String text = header.getHeader() == null ? "" : header.getHeader();
            cell.setCellValue(text);
            cell.setCellStyle(text.startsWith("*") ? mustStyle : headerStyle);
            if (header.getNotes() != null && !header.getNotes().isEmpty()) {
                setCellTips(cell, header.getNotes());
            }
            sheet.setColumnWidth(col, Math.min(255, Math.max(16, text.length() * 2 + 4)) * 256);
        }
        CellStyle textStyle = POIUtils.get().getTextCellStyle(workbook);
        for (int c = 0; c < colCount; c++) {
            sheet.setDefaultColumnStyle(c, textStyle);
        }
        DataValidationHelper helper = sheet.getDataValidationHelper();
        for (Map.Entry<Integer, String[]> entry : importEntity.getComboBoxList().entrySet()) {
            String[] items = entry.getValue();
            if (items == null || items.length == 0) {
                continue;
            }
            DataValidation validation = helper.createValidation(helper.createExplicitListConstraint(items),
                    new CellRangeAddressList(HEADER_ROW + 1, LAST_DATA_ROW, entry.getKey(), entry.getKey()));
            validation.setShowErrorBox(true);
            sheet.addValidationData(validation);
        }
        sheet.createFreezePane(0, HEADER_ROW + 1);
        return workbook;
    }

    /** 存为临时文件，返回下载地址 */
    public String saveFileAsUrl(Workbook workbook, String fileName) {
        return POIUtils.saveAsUrl(workbook, fileName);
    }

    /** 取行，没有则创建 */
    public XSSFRow getRow(XSSFSheet sheet, int rowIndex) {
        XSSFRow row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    /** 取单元格，没有则创建 */
    public XSSFCell getCell(XSSFRow row, int colIndex) {
        XSSFCell cell = row.getCell(colIndex);
        return cell == null ? row.createCell(colIndex) : cell;
    }

    /** 单元格文本（去掉首尾空白；空单元格为 ""） */
    public String getCellStringValue(Cell cell) {
        return POIUtils.getStringValue(cell);
    }

    public void setCellStringValue(Cell cell, String value) {
        cell.setCellValue(value);
    }

    /** 单元格批注 */
    public void setCellTips(Cell cell, String tips) {
        Sheet sheet = cell.getSheet();
        CreationHelper factory = sheet.getWorkbook().getCreationHelper();
        cell.removeCellComment();
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = factory.createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + 3);
        Row row = cell.getRow();
        anchor.setRow1(row.getRowNum());
        anchor.setRow2(row.getRowNum() + 4);
        Comment comment = drawing.createCellComment(anchor);
        comment.setString(factory.createRichTextString(tips));
        cell.setCellComment(comment);
    }

    private static CellStyle titleStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        font.setFontHeightInPoints((short) 14);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    private static CellStyle notesStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        style.setWrapText(true);
        return style;
    }

    private static CellStyle headerStyle(Workbook workbook, boolean mustInput) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        if (mustInput) {
            font.setColor(IndexedColors.RED.getIndex());
        }
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setAlignment(HorizontalAlignment.CENTER);
        return style;
    }
}
