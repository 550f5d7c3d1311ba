package kd.epm.eb.common.utils.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 读取上传的 Excel（第一个 sheet）：从起始行起，每行取起止列（含）的文本，整行为空的行跳过
 */
public class BgExcelReader {

    private static final Log log = LogFactory.getLog(BgExcelReader.class);

    private Workbook workbook;

    public static BgExcelReader getInstance() {
        return new BgExcelReader();
    }

    public BgExcelReader readByWorkbook(Workbook workbook) {
        this.workbook = workbook;
        return this;
    }

    /** 读取 xls 或 xlsx 文件 */
    public BgExcelReader readByInputstream(InputStream in) {
        try {
            this.workbook = WorkbookFactory.create(in);
        } catch (IOException | RuntimeException e) {
            log.error("BgExcelReader.readByInputstream", e);
            throw new KDBizException(ResManager.loadKDString("文件解析错误，请上传Excel文档。", "BgExcelReader_0", "epm-eb-formplugin"));
        }
        return this;
    }

    /** 单元格按 Excel 中显示的文本读取 */
    public List<List<String>> read(int startRow, int startCol, int endCol) {
        DataFormatter formatter = new DataFormatter();
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        List<List<String>> result = new ArrayList<>(16);
        for (Row row : rows(startRow)) {
            List<String> line = new ArrayList<>(endCol - startCol + 1);
            boolean blank = true;
            for (int c = startCol; c <= endCol; c++) {
                Cell cell = row.getCell(c);
                String value = cell == null ? "" : formatter.formatCellValue(cell, evaluator);
                blank &= value.trim().isEmpty();
                line.add(value);
            }
            if (!blank) {
                result.add(line);
            }
        }
        return result;
    }

    /** 单元格按其值读成文本（数字不带多余小数位，去掉首尾空白） */
    public List<List<String>> readString(int startRow, int startCol, int endCol) {
        List<List<String>> result = new ArrayList<>(16);
        for (Row row : rows(startRow)) {
            List<String> line = new ArrayList<>(endCol - startCol + 1);
            boolean blank = true;
            for (int c = startCol; c <= endCol; c++) {
                String value = POIUtils.getStringValue(row.getCell(c));
                blank &= value.isEmpty();
                line.add(value);
            }
            if (!blank) {
                result.add(line);
            }
        }
        return result;
    }

    private List<Row> rows(int startRow) {
        if (workbook == null || workbook.getNumberOfSheets() == 0) {
            throw new KDBizException(ResManager.loadKDString("文件为空，引入失败。", "BgExcelReader_1", "epm-eb-formplugin"));
        }
        Sheet sheet = workbook.getSheetAt(0);
        List<Row> rows = new ArrayList<>(16);
        for (int r = startRow; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }
}
