package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 按模板写 Excel：读入类路径下的模板，从起始位置起逐行写入，生成下载地址
 */
public class BgExcelWriter {

    private static final Log log = LogFactory.getLog(BgExcelWriter.class);

    private Workbook workbook;
    private int rowIndex;
    private int colIndex;

    public static BgExcelWriter getInstance() {
        return new BgExcelWriter();
    }

    /** 读入类路径下的模板文件，如 "rpa/rpaEntityRef.xlsx" */
    public BgExcelWriter readTemplateByClasspath(String path) {
        this.workbook = loadTemplate(path);
        return this;
    }

    /** 模板：类路径下的文件 */
    static Workbook loadTemplate(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = BgExcelWriter.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) {
                throw new KDBizException(ResManager.loadResFormat("模板文件%1不存在。", "BgExcelWriter_0", "epm-eb-common", path));
            }
            return WorkbookFactory.create(in);
        } catch (IOException e) {
            log.error("BgExcelWriter.loadTemplate " + path, e);
            throw new KDBizException(e.getMessage());
        }
    }

    /** 下一行写入的位置 */
    public void setStarPosition(int row, int col) {
        this.rowIndex = row;
        this.colIndex = col;
    }

    public void createRow(List<String> values) {
        createRow(null, values.toArray());
    }

    public void createRow(CellStyle style, List<String> values) {
        createRow(style, values.toArray());
    }

    public void createRow(CellStyle style, Object[] values) {
        Sheet sheet = getSheet();
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        for (int i = 0; i < values.length; i++) {
            Cell cell = row.getCell(colIndex + i);
            if (cell == null) {
                cell = row.createCell(colIndex + i);
            }
            if (style != null) {
                cell.setCellStyle(style);
            }
            Object value = values[i];
            if (value == null) {
                cell.setBlank();
            } else if (value instanceof Number) {
                cell.setCellValue(((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                cell.setCellValue((Boolean) value);
            } else if (value instanceof Date) {
                cell.setCellValue((Date) value);
            } else {
                cell.setCellValue(value.toString());
            }
        }
        rowIndex++;
    }

    /** 前 colCount 列按内容设置列宽 */
    public void autoSetColumnWidth(int colCount) {
        Sheet sheet = getSheet();
        for (int c = 0; c < colCount; c++) {
            int max = 0;
            for (Row row : sheet) {
                String text = POIUtils.getStringValue(row.getCell(c));
                int len = 0;
                for (int i = 0; i < text.length(); i++) {
                    len += text.charAt(i) > 255 ? 2 : 1;
                }
                max = Math.max(max, len);
            }
            sheet.setColumnWidth(c, Math.min(255, Math.max(10, max + 2)) * 256);
        }
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    /** 存为临时文件，返回下载地址 */
    public String getDownloadUrl(String fileName) {
        return POIUtils.saveAsUrl(workbook, fileName);
    }

    private Sheet getSheet() {
        if (workbook == null) {
            workbook = new XSSFWorkbook();
        }
        return workbook.getNumberOfSheets() == 0 ? workbook.createSheet() : workbook.getSheetAt(0);
    }
}
