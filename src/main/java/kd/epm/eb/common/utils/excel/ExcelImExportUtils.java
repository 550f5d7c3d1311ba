package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddressList;

/**
 * Excel 引入引出：读上传的文件、按模板写数据（可带表头、标题、提示、下拉、错误信息）并生成下载地址
 */
public class ExcelImExportUtils {

    private static final Log log = LogFactory.getLog(ExcelImExportUtils.class);
    private static final ExcelImExportUtils INSTANCE = new ExcelImExportUtils();

    public static ExcelImExportUtils getInstance() {
        return INSTANCE;
    }

    /** 读写的 sheet 与区域：起始行、起始列，读取的结束列（不含，0 为到行尾） */
    public static class Sheet {
        private final int sheetIndex;
        private final int startRow;
        private final int startCol;
        private final int endCol;
        /** 必填表头、错误信息的字体颜色（IndexedColors 索引，10 为红色） */
        private final short markColor;
        private String title;
        private String tip;
        private int titleRow;
        private int titleCol;
        private int tipRow;
        private int tipCol;

        public Sheet(int sheetIndex, int startRow, int startCol, int endCol) {
            this(sheetIndex, startRow, startCol, endCol, (short) 10);
        }

        public Sheet(int sheetIndex, int startRow, int startCol, int endCol, short markColor) {
            this.sheetIndex = sheetIndex;
            this.startRow = startRow;
            this.startCol = startCol;
            this.endCol = endCol;
            this.markColor = markColor;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public void setTitlePosition(int row, int col) {
            this.titleRow = row;
            this.titleCol = col;
        }

        public void setTipPosition(int row, int col) {
            this.tipRow = row;
            this.tipCol = col;
        }
    }

    /** 数据行（写入数据列表中的序号）的错误信息 */
    public static class ErrorMark {
        private final int rowIndex;
        private final String message;

        public ErrorMark(int rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }
    }

    /** 读页面缓存中的全部上传文件（url 的 JSON 数组）：每行为起止列的文本，整行为空的行跳过 */
    public List<String[]> read(String fileUrls, Sheet sheet) {
        List<String[]> result = new ArrayList<>(16);
        for (InputStream in : UploadUtil.getFileInputStreams(fileUrls)) {
            try (InputStream input = in; Workbook workbook = WorkbookFactory.create(input)) {
                if (sheet.sheetIndex >= workbook.getNumberOfSheets()) {
                    continue;
                }
                org.apache.poi.ss.usermodel.Sheet poiSheet = workbook.getSheetAt(sheet.sheetIndex);
                for (int r = sheet.startRow; r <= poiSheet.getLastRowNum(); r++) {
                    Row row = poiSheet.getRow(r);
                    if (row == null) {
                        continue;
                    }
                    int end = sheet.endCol > sheet.startCol ? sheet.endCol : Math.max(row.getLastCellNum(), sheet.startCol);
                    String[] values = new String[end - sheet.startCol];
                    boolean blank = true;
                    for (int c = sheet.startCol; c < end; c++) {
                        String value = POIUtils.getStringValue(row.getCell(c));
                        values[c - sheet.startCol] = value;
                        blank &= value.isEmpty();
                    }
                    if (!blank) {
                        result.add(values);
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (e instanceof KDBizException) {
                    throw (KDBizException) e;
                }
                log.error("ExcelImExportUtils.read", e);
                throw new KDBizException(ResManager.loadKDString("上传的文件不是正确的Excel文件，请下载模板后填写。", "ExcelImExportUtils_0", "epm-eb-formplugin"));
            }
        }
        return result;
    }

    /** 按模板写数据，返回下载地址 */
    public String writeWithTemplate(String tempPath, String fileName, List<String[]> dataList, Sheet sheet) {
        return write(tempPath, fileName, null, dataList, sheet, null, null);
    }

    /** 按模板写数据，每行的错误信息写在起始列的前一列（起始列为 0 时写在数据之后），返回下载地址 */
    public String writeWithError(String tempPath, String fileName, List<String[]> dataList, Sheet sheet, List<ErrorMark> errorMarks) {
        return write(tempPath, fileName, null, dataList, sheet, errorMarks, null);
    }

    /** 按模板写标题、提示、表头行和数据，加下拉选项，返回下载地址 */
    public String writeWithTemplate(String tempPath, String fileName, List<String[]> headList, List<String[]> dataList,
                                    Sheet sheet, List<ErrorMark> errorMarks, List<CellDropdown> dropdowns) {
        return write(tempPath, fileName, headList, dataList, sheet, errorMarks, dropdowns);
    }

    /** 同 writeWithTemplate，并写入各数据行的错误信息 */
    public String writeWithTemplateWithError(String tempPath, String fileName, List<String[]> headList, List<String[]> dataList,
                                             Sheet sheet, List<ErrorMark> errorMarks, List<CellDropdown> dropdowns) {
        return write(tempPath, fileName, headList, dataList, sheet, errorMarks, dropdowns);
    }

    /** 把文件地址交给浏览器下载 */
    public void download(IFormView view, String url) {
        if (view != null && url != null) {
            view.getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    private String write(String tempPath, String fileName, List<String[]> headList, List<String[]> dataList, Sheet sheet,
                         List<ErrorMark> errorMarks, List<CellDropdown> dropdowns) {
        Workbook workbook = BgExcelWriter.loadTemplate(tempPath);
        while (workbook.getNumberOfSheets() <= sheet.sheetIndex) {
            workbook.createSheet();
        }
        org.apache.poi.ss.usermodel.Sheet poiSheet = workbook.getSheetAt(sheet.sheetIndex);
        CellStyle markStyle = markStyle(workbook, sheet.markColor);
        if (sheet.title != null) {
            POIUtils.getCell(poiSheet, sheet.titleRow, sheet.titleCol).setCellValue(sheet.title);
        }
        if (sheet.tip != null) {
            Cell tipCell = POIUtils.getCell(poiSheet, sheet.tipRow, sheet.tipCol);
            tipCell.setCellValue(sheet.tip);
            tipCell.setCellStyle(markStyle);
        }
        List<String[]> heads = headList == null ? Collections.<String[]>emptyList() : headList;
        List<String[]> datas = dataList == null ? Collections.<String[]>emptyList() : dataList;
        int width = 0;
        int rowIndex = sheet.startRow;
        for (String[] head : heads) {
            for (int i = 0; i < head.length; i++) {
                Cell cell = POIUtils.getCell(poiSheet, rowIndex, sheet.startCol + i);
                cell.setCellValue(head[i]);
                if (head[i] != null && head[i].contains("*")) {
                    cell.setCellStyle(markStyle);
                }
            }
            width = Math.max(width, head.length);
            rowIndex++;
        }
        int dataStartRow = rowIndex;
        for (String[] data : datas) {
            for (int i = 0; i < data.length; i++) {
                POIUtils.getCell(poiSheet, rowIndex, sheet.startCol + i).setCellValue(data[i] == null ? "" : data[i]);
            }
            width = Math.max(width, data.length);
            rowIndex++;
        }
        if (errorMarks != null && !errorMarks.isEmpty()) {
            Map<Integer, StringBuilder> messages = new LinkedHashMap<>(errorMarks.size());
            for (ErrorMark mark : errorMarks) {
                StringBuilder sb = messages.computeIfAbsent(mark.rowIndex, k -> new StringBuilder());
                if (sb.length() > 0) {
                    sb.append("；");
                }
                sb.append(mark.message);
            }
            int errorCol = sheet.startCol > 0 ? sheet.startCol - 1 : sheet.startCol + width;
            for (Map.Entry<Integer, StringBuilder> entry : messages.entrySet()) {
                Cell cell = POIUtils.getCell(poiSheet, dataStartRow + entry.getKey(), errorCol);
                cell.setCellValue(entry.getValue().toString());
                cell.setCellStyle(markStyle);
            }
            poiSheet.setColumnWidth(errorCol, 40 * 256);
        }
        if (dropdowns != null) {
            for (CellDropdown dropdown : dropdowns) {
                addDropdown(workbook, poiSheet, dropdown);
            }
        }
        return POIUtils.saveAsUrl(workbook, fileName);
    }

    private static CellStyle markStyle(Workbook workbook, short color) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(color);
        style.setFont(font);
        style.setWrapText(true);
        return style;
    }

    /** 下拉选项：选项较短时直接写入校验，否则放到隐藏的 sheet 中引用 */
    private static void addDropdown(Workbook workbook, org.apache.poi.ss.usermodel.Sheet sheet, CellDropdown dropdown) {
        String[] items = dropdown.getItems();
        if (items == null || items.length == 0) {
            return;
        }
        DataValidationHelper helper = sheet.getDataValidationHelper();
        DataValidationConstraint constraint;
        if (String.join(",", items).length() <= 250) {
            constraint = helper.createExplicitListConstraint(items);
        } else {
            String name = "dropdown" + workbook.getNumberOfSheets();
            org.apache.poi.ss.usermodel.Sheet listSheet = workbook.createSheet(name);
            for (int i = 0; i < items.length; i++) {
                listSheet.createRow(i).createCell(0).setCellValue(items[i]);
            }
            workbook.setSheetHidden(workbook.getSheetIndex(listSheet), true);
            constraint = helper.createFormulaListConstraint("'" + name + "'!$A$1:$A$" + items.length);
        }
        DataValidation validation = helper.createValidation(constraint, new CellRangeAddressList(
                dropdown.getFirstRow(), dropdown.getLastRow(), dropdown.getFirstCol(), dropdown.getLastCol()));
        validation.setShowErrorBox(true);
        sheet.addValidationData(validation);
    }
}
