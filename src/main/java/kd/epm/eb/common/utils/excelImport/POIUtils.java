package kd.epm.eb.common.utils.excelImport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * POI 工具：单元格读写、样式、工作簿复制及引出下载
 */
public class POIUtils {

    private static final Log log = LogFactory.getLog(POIUtils.class);
    private static final POIUtils INSTANCE = new POIUtils();
    /** 临时文件保留时长（秒） */
    private static final int FILE_TIMEOUT = 10000;
    /** 每个工作簿的红字样式，按原样式索引 */
    private static final Map<Workbook, Map<Short, Short>> RED_STYLES = new WeakHashMap<>();

    public static POIUtils get() {
        return INSTANCE;
    }

    /** 复制的配置：各 sheet 的配置按 sheet 序号 */
    public static class POIConfig {
        private final Map<Integer, SheetConfig> sheetConfigs = new HashMap<>(4);

        public SheetConfig getSheetConfig(int sheetIndex) {
            return sheetConfigs.computeIfAbsent(sheetIndex, k -> new SheetConfig());
        }
    }

    /** 一个 sheet 的复制配置 */
    public static class SheetConfig {
        /** 源 sheet 的内容复制到目标 sheet 的起始列（源列 0 对应目标列 COPY_ColBeginIndex） */
        public int COPY_ColBeginIndex = 0;
    }

    /** 文本格式（@）的单元格样式 */
    public CellStyle getTextCellStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setDataFormat(workbook.createDataFormat().getFormat("@"));
        return style;
    }

    /** 复制源工作簿的各 sheet（值、样式、列宽、行高、合并区域）到目标工作簿 */
    public void copyBook(Workbook from, Workbook to, POIConfig config) {
        Map<Short, CellStyle> styleMap = new HashMap<>(16);
        for (int s = 0; s < from.getNumberOfSheets(); s++) {
            Sheet fromSheet = from.getSheetAt(s);
            Sheet toSheet = s < to.getNumberOfSheets() ? to.getSheetAt(s) : to.createSheet(fromSheet.getSheetName());
            int colBegin = config == null ? 0 : config.getSheetConfig(s).COPY_ColBeginIndex;
            int maxCol = 0;
            for (Row fromRow : fromSheet) {
                Row toRow = toSheet.getRow(fromRow.getRowNum());
                if (toRow == null) {
                    toRow = toSheet.createRow(fromRow.getRowNum());
                }
                toRow.setHeight(fromRow.getHeight());
                for (Cell fromCell : fromRow) {
                    Cell toCell = toRow.createCell(fromCell.getColumnIndex() + colBegin);
                    copyCell(fromCell, toCell, to, styleMap);
                    maxCol = Math.max(maxCol, fromCell.getColumnIndex());
                }
            }
            for (int c = 0; c <= maxCol; c++) {
                toSheet.setColumnWidth(c + colBegin, fromSheet.getColumnWidth(c));
            }
            for (CellRangeAddress region : fromSheet.getMergedRegions()) {
                toSheet.addMergedRegion(new CellRangeAddress(region.getFirstRow(), region.getLastRow(),
                        region.getFirstColumn() + colBegin, region.getLastColumn() + colBegin));
            }
        }
    }

    private static void copyCell(Cell from, Cell to, Workbook toBook, Map<Short, CellStyle> styleMap) {
        CellStyle fromStyle = from.getCellStyle();
        if (fromStyle != null) {
            CellStyle style = styleMap.get(fromStyle.getIndex());
            if (style == null) {
                style = toBook.createCellStyle();
                try {
                    style.cloneStyleFrom(fromStyle);
                } catch (RuntimeException e) {
                    // 不同格式（xls/xlsx）之间无法复制的样式忽略
                    log.warn("POIUtils.copyCell style: " + e.getMessage());
                }
                styleMap.put(fromStyle.getIndex(), style);
            }
            to.setCellStyle(style);
        }
        switch (from.getCellType()) {
            case NUMERIC:
                to.setCellValue(from.getNumericCellValue());
                break;
            case BOOLEAN:
                to.setCellValue(from.getBooleanCellValue());
                break;
            case FORMULA:
                to.setCellFormula(from.getCellFormula());
                break;
            case STRING:
                to.setCellValue(from.getStringCellValue());
                break;
            default:
                break;
        }
    }

    /** 取单元格，没有的行、单元格则创建 */
    public static Cell getCell(Sheet sheet, int rowIndex, int colIndex) {
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        return cell == null ? row.createCell(colIndex) : cell;
    }

    /** 单元格字体设为红色（保留原样式的其它设置） */
    public static void setCellStyleOfRed(Cell cell) {
        if (cell == null) {
            return;
        }
        Workbook workbook = cell.getSheet().getWorkbook();
        CellStyle old = cell.getCellStyle();
        synchronized (RED_STYLES) {
            Map<Short, Short> styles = RED_STYLES.computeIfAbsent(workbook, k -> new HashMap<>(8));
            Short redIndex = styles.get(old.getIndex());
            CellStyle red = redIndex == null ? null : workbook.getCellStyleAt(redIndex);
            if (red == null) {
                red = workbook.createCellStyle();
                red.cloneStyleFrom(old);
                Font oldFont = workbook.getFontAt(old.getFontIndex());
                Font font = workbook.createFont();
                font.setFontName(oldFont.getFontName());
                font.setFontHeightInPoints(oldFont.getFontHeightInPoints());
                font.setBold(oldFont.getBold());
                font.setColor(IndexedColors.RED.getIndex());
                red.setFont(font);
                red.setWrapText(true);
                styles.put(old.getIndex(), red.getIndex());
                styles.put(red.getIndex(), red.getIndex());
            }
            cell.setCellStyle(red);
        }
    }

    /** 单元格的文本：数字不带多余的小数位，日期为 yyyy-MM-dd，公式取计算结果；空单元格为 "" */
    public static String getStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                }
                return new BigDecimal(Double.toString(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                return "";
        }
    }

    /** 工作簿存为临时文件，返回下载地址 */
    public static String saveAsUrl(Workbook workbook, String fileName) {
        String name = fileName;
        if (!name.toLowerCase().endsWith(".xlsx") && !name.toLowerCase().endsWith(".xls")) {
            name = name + (workbook instanceof org.apache.poi.hssf.usermodel.HSSFWorkbook ? ".xls" : ".xlsx");
        }
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), FILE_TIMEOUT);
        } catch (IOException e) {
            log.error("POIUtils.saveAsUrl", e);
            throw new KDBizException(ResManager.loadKDString("生成引出文件失败。", "POIUtils_0", "epm-eb-formplugin"));
        }
    }

    /** 工作簿引出给用户下载 */
    public static void downloadFile(IFormView view, Workbook workbook) {
        String url = saveAsUrl(workbook, ResManager.loadKDString("导入错误详情.xlsx", "POIUtils_1", "epm-eb-formplugin"));
        view.getService(IClientViewProxy.class).addAction("download", url);
    }
}
