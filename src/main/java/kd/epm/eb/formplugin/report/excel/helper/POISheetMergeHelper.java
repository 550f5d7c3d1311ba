/*
 * Copies every sheet of one workbook into another, creating each target sheet as a streaming SXSSF
 * sheet. Sheet-level settings come first: default sizes, pictures, merged regions, freeze panes
 * and data validations. Then, row by row, it copies height, row, column and cell styles, values,
 * comments, column widths and outline levels. The caller's styleMap maps a key made of the source
 * style hash and font hash to a style index already created in the target, so the same style is
 * created only once. Outline groups are collected per level and written once a row index passes
 * 98, or at the end of the sheet. A cancel check keyed on exportLogId runs before each sheet and
 * every 1000 rows.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.utils.CollectionUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFPicture;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;

/**
 * POI 合并工具类
 *
 */
public class POISheetMergeHelper {
    private final static Log log = LogFactory.getLog(POISheetMergeHelper.class);

    /**
     * Copy the value of one cell to another.
     * Does not copy styles.
     *
     */
    public static void copyCellValue( Cell cell, Cell fromCell) {

        // The target must be an SXSSFCell, so the cast fails for any other cell type; only the
        // value is copied, never the style.
        CellType cellType = fromCell.getCellType();
        SXSSFCell toCell = (SXSSFCell)cell;
        // Formula cells are not given a type here, because setCellFormula in the FORMULA branch
        // turns the cell into a formula cell itself.
        if (cellType != CellType.FORMULA) {
            toCell.setCellType(cellType);
        }

        switch (cellType) {
            case STRING:
                  // Copies the rich string, so formatting runs inside the text come across with
                  // it.
                  toCell.setCellValue(fromCell.getRichStringCellValue());
                break;
            case NUMERIC:
                toCell.setCellValue(fromCell.getNumericCellValue());
                break;

            case FORMULA:
                copyCtCellFormulaValue(fromCell, toCell);
                break;

            case BOOLEAN:
                toCell.setCellValue(fromCell.getBooleanCellValue());
                break;

            case ERROR:
                toCell.setCellValue(fromCell.getErrorCellValue());
                break;

            case BLANK:
                toCell.setBlank();
                break;

            default:
                break;
        }
    }

    /**
     * 复制公式
     */
    private static void copyCtCellFormulaValue(Cell fromCell, Cell toCell){
        // The formula text is copied unchanged, with no shifting. References stay correct because
        // mergeWorkBook puts each cell at the same row and column index it had in the source.
        String shiftedFormula = fromCell.getCellFormula();
        updateCtCellFormulaValue(toCell, shiftedFormula);
    }

    private static void updateCtCellFormulaValue(Cell cell, String shiftedFormula) {
        if (shiftedFormula != null) {
            try {
                // Any existing formula is removed first. If POI rejects the formula text, the
                // exception is swallowed and copying goes on with the next cell.
                cell.removeFormula();
                cell.setCellFormula(shiftedFormula);
            } catch  (Exception e) {
                // 设置公式失败时忽略
            }
        }
    }

    /**
     * 合并工作簿
     * @param baseWorkBook
     * @param fromWorkBook
     */
    public static void mergeWorkBook(Workbook baseWorkBook, Workbook fromWorkBook, String workbookType, Map<String, Short> styleMap, Long exportLogId) {
        // Only a null target is checked; fromWorkBook must be non-null.
        if (baseWorkBook == null) {
            return;
        }

        for (Sheet fromSheet : fromWorkBook) {

            int lastRowNum = fromSheet.getLastRowNum();

            // The target sheet takes the source name, so baseWorkBook must be a streaming workbook
            // with no sheet of that name yet. The cast needs SXSSF, and POI rejects duplicate
            // sheet names.
            SXSSFSheet sheet = (SXSSFSheet) baseWorkBook.createSheet(fromSheet.getSheetName());
            // A single drawing per target sheet; both the copied pictures and the cell comments
            // are created on it.
            SXSSFDrawing drawingPatriarch = sheet.createDrawingPatriarch();

            //格式sheet为隐藏
            if (ExportTemplateHelper.hiddenDataValidDataSourceSheetName.equals(fromSheet.getSheetName())) {
                // The sheet named by ExportTemplateHelper.hiddenDataValidDataSourceSheetName is
                // hidden in the target but still copied in full.
                baseWorkBook.setSheetHidden(baseWorkBook.getSheetIndex(sheet), true);
            }

            try {
                // A cancellation surfaces as KDEpmExportCancelException, which the catch at the
                // bottom handles.
                ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);

                // 复制默认列宽、默认行高
                setDefaultSheetStyle(sheet, fromSheet);

                // Except for setDefaultSheetStyle, each sheet-level copier catches and logs its
                // own exceptions, so a failure there does not stop the row copy.
                copySheetPicture(baseWorkBook, sheet, fromSheet, drawingPatriarch);
                // 合并区域
                copyMergedRegions(sheet, fromSheet);
                // 冻结
                copyPaneInformation(sheet, fromSheet);
                // 数据校验
                copyDataValid(sheet, fromSheet);

                // Map an outline level to the row or column indexes seen at that level, in
                // insertion order; each map is set to null once written so it is not written
                // twice.
                Map<Integer, Set<Integer>> colGroupLevelMap = new HashMap<>(16);
                Map<Integer, Set<Integer>> rowGroupLevelMap = new HashMap<>(16);

                int i = 0;
                for (Row fromRow : fromSheet) {

                    // The counter counts rows visited, not row indexes, so the check runs on the
                    // 1st, 1001st, 2001st row and so on.
                    if(i++ % 1000 == 0) {
                        ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
                    }

                    // Rows with no cells are skipped entirely, so no target row is created and
                    // their height and style are not copied.
                    if(fromRow == null || fromRow.getLastCellNum() < 1) {
                        continue;
                    }
                    int rowIndex = fromRow.getRowNum();
                    // The row keeps its source index, so gaps between rows are kept.
                    Row row = sheet.createRow(rowIndex);
                    // 样式
                    CellStyle fromRowStyle = fromRow.getRowStyle();
                    if (fromRowStyle != null) {
                        // The key is the style hash, "#", then the font hash, e.g. "12345#678". A
                        // hit reuses that style index in baseWorkBook, so styleMap must only hold
                        // indexes of this target workbook. The cast requires XSSF source styles.
                        int fromHashCode = fromRowStyle.hashCode();
                        XSSFFont fromFont = ((XSSFCellStyle) fromRowStyle).getFont();
                        int fromFontHashCode = fromFont.hashCode();
                        // 是否需要新建样式
                        Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                        if(index == null) {
                            CellStyle rowStyle = baseWorkBook.createCellStyle();
                            rowStyle.cloneStyleFrom(fromRowStyle);
                            row.setRowStyle(rowStyle);
                            styleMap.put(fromHashCode + "#" + fromFontHashCode, rowStyle.getIndex());
                        } else {
                            CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                            row.setRowStyle(cellStyleAt);
                        }
                    }

                    // 复制行高
                    short height = fromRow.getHeight();
                    row.setHeight(height);

                    // 分组 创建行分组
                    int outlineLevel = fromRow.getOutlineLevel();
                    // Records the row under its outline level; once rowGroupLevelMap is null,
                    // later rows are no longer collected.
                    if (outlineLevel > 0 && rowGroupLevelMap != null) {
                        // 创建行分组
                        Set<Integer> integers = rowGroupLevelMap.computeIfAbsent(outlineLevel, t -> new LinkedHashSet<>(16));
                        integers.add(rowIndex);
                    }

                    for (Cell fromCell : fromRow) {
                        if(fromCell == null) {
                            continue;
                        }
                        // 设置列样式
                        int colIndex = fromCell.getColumnIndex();
                        // The column default style is applied once for each cell in that column,
                        // using the same styleMap lookup as row and cell styles.
                        CellStyle fromColumnStyle = fromSheet.getColumnStyle(colIndex);
                        if (fromColumnStyle != null) {
                            Integer fromHashCode = fromColumnStyle.hashCode();
                            XSSFFont fromFont = ((XSSFCellStyle) fromColumnStyle).getFont();
                            int fromFontHashCode = fromFont.hashCode();
                            // 是否需要新建样式
                            Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                            if(index == null) {
                                CellStyle cellStyle = baseWorkBook.createCellStyle();
                                cellStyle.cloneStyleFrom(fromColumnStyle);
                                sheet.setDefaultColumnStyle(colIndex, cellStyle);
                                styleMap.put(fromHashCode + "#" + fromFontHashCode, cellStyle.getIndex());
                            } else {
                                CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                                sheet.setDefaultColumnStyle(colIndex, cellStyleAt);
                            }
                        }

                        // Creating the cell at the source column index keeps the layout identical,
                        // which the unshifted formula copy relies on.
                        Cell cell = row.createCell(colIndex);

                        // 复制 值
                        copyCellValue(cell, fromCell);

                        // 复制 单元格样式
                        CellStyle fromCellStyle = fromCell.getCellStyle();
                        if (fromCellStyle != null) {
                            int fromHashCode = fromCellStyle.hashCode();
                            XSSFFont fromFont = ((XSSFCellStyle) fromCellStyle).getFont();
                            int fromFontHashCode = fromFont.hashCode();
                            // 是否需要新建样式
                            Short index = styleMap.get(fromHashCode + "#" + fromFontHashCode);
                            if(index == null) {
                                CellStyle cellStyle = baseWorkBook.createCellStyle();
                                try {
                                    // For the "dynamic" workbook type, the clone gets thin borders
                                    // on all four sides before it is cached under the source key.
                                    cellStyle.cloneStyleFrom(fromCellStyle);

                                    if("dynamic".equalsIgnoreCase(workbookType)) {
                                        cellStyle.setBorderRight(BorderStyle.THIN);
                                        cellStyle.setBorderLeft(BorderStyle.THIN);
                                        cellStyle.setBorderTop(BorderStyle.THIN);
                                        cellStyle.setBorderBottom(BorderStyle.THIN);
                                    }

                                    cell.setCellStyle(cellStyle);
                                    styleMap.put(fromHashCode + "#" + fromFontHashCode, cellStyle.getIndex());
                                }catch (Exception e) {
                                    // If cloning fails, the cell keeps the default style and
                                    // nothing is cached, so the next cell with this key tries
                                    // again.
                                    log.error(e);
                                }
                            } else {
                                CellStyle cellStyleAt = baseWorkBook.getCellStyleAt(index);
                                cell.setCellStyle(cellStyleAt);
                            }
                        }

                        // 复制列宽
                        sheet.setColumnHidden(colIndex, fromSheet.isColumnHidden(colIndex));
                        sheet.setColumnWidth(colIndex, fromSheet.getColumnWidth(colIndex));

                        // 复制 批注
                        Comment fromCellComment = fromCell.getCellComment();
                        if (fromCellComment != null) {
                            ClientAnchor clientAnchor = fromCellComment.getClientAnchor();
                            // Builds a fresh anchor with the source's offsets and cell bounds, so
                            // the comment box sits in the same place; only the text is copied onto
                            // the new comment.
                            XSSFClientAnchor xssfClientAnchor = new XSSFClientAnchor();

                            xssfClientAnchor.setDx1(clientAnchor.getDx1());
                            xssfClientAnchor.setDx2(clientAnchor.getDx2());
                            xssfClientAnchor.setDy1(clientAnchor.getDy1());
                            xssfClientAnchor.setDy2(clientAnchor.getDy2());

                            xssfClientAnchor.setCol1(clientAnchor.getCol1());
                            xssfClientAnchor.setCol2(clientAnchor.getCol2());
                            xssfClientAnchor.setRow1(clientAnchor.getRow1());
                            xssfClientAnchor.setRow2(clientAnchor.getRow2());

                            RichTextString text = fromCellComment.getString();
                            Comment cellComment = drawingPatriarch.createCellComment(xssfClientAnchor);
                            cellComment.setString(text);

                            cell.setCellComment(cellComment);
                        }

                        // 分组 创建列分组
                        int columnOutlineLevel = fromSheet.getColumnOutlineLevel(colIndex);
                        // Records the column under its outline level while the column map still
                        // exists.
                        if (columnOutlineLevel > 0 && colGroupLevelMap != null) {
                            // 创建列分组
                            Set<Integer> integers1 = colGroupLevelMap.computeIfAbsent(columnOutlineLevel, t -> new LinkedHashSet<>(16));
                            integers1.add(colIndex);
                        }
                    }

                    // 行号超过98后写入已收集的分组信息
                    if(rowIndex > 98) {
                        // 列分组
                        if (colGroupLevelMap != null && colGroupLevelMap.size() > 0) {
                            // Once a row index above 98 is reached, the column groups collected so
                            // far are written and the map is dropped. Columns whose level is first
                            // seen after that point are not grouped.
                            for (Map.Entry<Integer, Set<Integer>> entry : colGroupLevelMap.entrySet()) {
                                // Each range is a run of consecutive indexes at this level or
                                // deeper; it is grouped, then collapsed starting at its first
                                // index.
                                for (int[] range : getGroupRanges(colGroupLevelMap, entry.getKey())) {
                                    sheet.groupColumn(range[0], range[1]);
                                    // 设置默认折叠状态
                                    sheet.setColumnGroupCollapsed(range[0], true);
                                }
                            }
                            // 清空 已写入的分组信息
                            colGroupLevelMap = null;
                        }

                        // 行分组
                        if (rowGroupLevelMap != null && rowGroupLevelMap.size() > 0) {
                            // Row groups cover only rows collected up to this point; after the map
                            // is set to null, rows further down are not grouped.
                            for (Map.Entry<Integer, Set<Integer>> entry : rowGroupLevelMap.entrySet()) {
                                for (int[] range : getGroupRanges(rowGroupLevelMap, entry.getKey())) {
                                    sheet.groupRow(range[0], range[1]);
                                    // 设置默认折叠状态
                                    sheet.setRowGroupCollapsed(range[0], true);
                                }
                            }
                            // 清空 已写入的分组信息
                            rowGroupLevelMap = null;
                        }
                    }

                    // flush行 到磁盘
                    if(rowIndex > Math.min(lastRowNum, 98)) {
                        try {
                            // The threshold is min(lastRowNum, 98). A sheet whose last row is 50
                            // never flushes, since no index exceeds 50; a 500-row sheet flushes
                            // from row 99 on, after its groups were written. An IOException from
                            // the flush is ignored.
                            sheet.flushRows();
                        } catch (IOException e) {
                        }
                    }
                }

                // 列分组
                if (colGroupLevelMap != null && colGroupLevelMap.size() > 0) {
                    // The end-of-sheet write handles maps that still exist, for example on a sheet
                    // whose last row index is 98 or less.
                    for (Map.Entry<Integer, Set<Integer>> entry : colGroupLevelMap.entrySet()) {
                        for (int[] range : getGroupRanges(colGroupLevelMap, entry.getKey())) {
                            sheet.groupColumn(range[0], range[1]);
                            // 设置默认折叠状态
                            sheet.setColumnGroupCollapsed(range[0], true);
                        }
                    }
                }

                // 行分组
                if (rowGroupLevelMap != null && rowGroupLevelMap.size() > 0) {
                    for (Map.Entry<Integer, Set<Integer>> entry : rowGroupLevelMap.entrySet()) {
                        for (int[] range : getGroupRanges(rowGroupLevelMap, entry.getKey())) {
                            sheet.groupRow(range[0], range[1]);
                            // 设置默认折叠状态
                            sheet.setRowGroupCollapsed(range[0], true);
                        }
                    }
                }

            } catch (KDEpmExportCancelException e) {
                log.error(e);
                // The partly built target sheet is found by the shared name and removed before the
                // exception is rethrown. Sheets finished earlier stay in baseWorkBook.
                int sheetIndex = baseWorkBook.getSheetIndex(fromSheet.getSheetName());
                baseWorkBook.removeSheetAt(sheetIndex);
                throw e;
            }
        }

    }

    /**
     * 数据校验
     * @param sheet
     * @param fromSheet
     */
    private static void copyDataValid(SXSSFSheet sheet, Sheet fromSheet) {
        try {
            // Every validation is rebuilt as a list: an explicit list when it has values,
            // otherwise a formula list from formula1. Regions are copied, and one exception stops
            // the remaining validations.
            List<? extends DataValidation> dataValidations = fromSheet.getDataValidations();
            if (CollectionUtils.isNotEmpty(dataValidations)) {
                DataValidationHelper dataValidationHelper = sheet.getDataValidationHelper();
                for (DataValidation dataValidation : dataValidations) {
                    DataValidationConstraint validationConstraint = dataValidation.getValidationConstraint();
                    // 复制下拉列表
                    String[] explicitListValues = validationConstraint.getExplicitListValues();
                    DataValidationConstraint explicitListConstraint = null;
                    if (explicitListValues != null && explicitListValues.length > 0) {
                        explicitListConstraint = dataValidationHelper.createExplicitListConstraint(explicitListValues);
                    } else {
                        // 公式下拉
                        String formula1 = validationConstraint.getFormula1();
                        explicitListConstraint = dataValidationHelper.createFormulaListConstraint(formula1);
                    }
                    if (explicitListConstraint != null) {
                        // The source regions are copied, so the new validation covers the same
                        // cells.
                        DataValidation validation = dataValidationHelper.createValidation(explicitListConstraint, dataValidation.getRegions().copy());
                        sheet.addValidationData(validation);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("copy dataValidations has exception.");
        }
    }

    /**
     * 复制图片
     * @param baseWorkBook
     * @param sheet
     * @param fromSheet
     * @param drawingPatriarch
     */
    private static void copySheetPicture(Workbook baseWorkBook, SXSSFSheet sheet, Sheet fromSheet, SXSSFDrawing drawingPatriarch) {
        try {
            // 复制 图片
            Drawing<?> fromSheetDrawingPatriarch = fromSheet.getDrawingPatriarch();
            if (fromSheetDrawingPatriarch != null) {
                // Only XSSFPicture shapes are copied, and the source anchor object is passed on
                // unchanged. Other shapes are skipped, and one exception ends the loop.
                for (Iterator iterator = fromSheetDrawingPatriarch.iterator(); iterator.hasNext(); ) {
                    Shape shape = (Shape)iterator.next();
                    ClientAnchor anchor = (ClientAnchor)shape.getAnchor();
                    if (shape instanceof XSSFPicture) {
                        XSSFPicture xssfPicture = (XSSFPicture)shape;
                        XSSFPictureData pictureData = xssfPicture.getPictureData();
                        int pictureType = xssfPicture.getPictureData().getPictureType();
                        // The picture bytes are added to the target workbook, and the returned
                        // index links the new picture to them.
                        int pictureIndex = baseWorkBook.addPicture(pictureData.getData(), pictureType);
                        SXSSFPicture picture = drawingPatriarch.createPicture(anchor, pictureIndex);
                        picture.setNoFill(xssfPicture.isNoFill());
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("copy fromSheetDrawingPatriarch has exception.");
        }
    }

    /**
     * 复制默认列宽、默认行高、默认行高度(磅)
     * @param sheet
     * @param fromSheet
     */
    private static void setDefaultSheetStyle(SXSSFSheet sheet, Sheet fromSheet) {
        // Default row height is in twips (1/20 point) and also in points, e.g. 300 twips equals 15
        // points. The points setter runs last.
        int defaultColumnWidth = fromSheet.getDefaultColumnWidth();
        short defaultRowHeight = fromSheet.getDefaultRowHeight();
        float defaultRowHeightInPoints = fromSheet.getDefaultRowHeightInPoints();

        sheet.setDefaultColumnWidth(defaultColumnWidth);
        sheet.setDefaultRowHeight(defaultRowHeight);
        sheet.setDefaultRowHeightInPoints(defaultRowHeightInPoints);
    }

    /**
     * 复制合并单元格
     * @param sheet
     * @param fromSheet
     */
    private static void copyMergedRegions(SXSSFSheet sheet, Sheet fromSheet) {
        // Each region is added on its own, so a rejected region, such as one that overlaps, is
        // logged without stopping the rest.
        List<CellRangeAddress> mergedRegions = fromSheet.getMergedRegions();
        for(CellRangeAddress mergedRegion : mergedRegions) {
            try {
                sheet.addMergedRegion(mergedRegion);
            } catch (Exception exception) {
                log.error(exception);
            }
        }
    }

	/**
	 * 冻结
	 */
    private static void copyPaneInformation(SXSSFSheet sheet, Sheet fromSheet) {
        try {
            PaneInformation paneInformation = fromSheet.getPaneInformation();
            if (paneInformation != null) {
                boolean freezePane = paneInformation.isFreezePane();
                // Only freeze panes are copied; split panes without freezing are ignored.
                if (freezePane) {
                    short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
                    short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
                    short horizontalSplitTopRow = paneInformation.getHorizontalSplitTopRow();
                    short verticalSplitLeftColumn = paneInformation.getVerticalSplitLeftColumn();
                    // The arguments are the number of frozen columns, the number of frozen rows,
                    // then the leftmost column and top row shown in the scrolling pane.
                    sheet.createFreezePane(verticalSplitPosition,horizontalSplitPosition, verticalSplitLeftColumn, horizontalSplitTopRow);
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("copy paneInformation has exception.");
        }
    }

    /**
     * 按分组级别计算连续的分组区间
     */
    private static List<int[]> getGroupRanges(Map<Integer, Set<Integer>> levelMap, int level) {
        // Gathers the indexes of this level and all deeper levels, sorted. With level 1 at {2,3,8}
        // and level 2 at {4,5}, level 1 gives {2,3,4,5,8} and level 2 gives {4,5}.
        TreeSet<Integer> indexes = new TreeSet<>();
        for (Map.Entry<Integer, Set<Integer>> entry : levelMap.entrySet()) {
            if (entry.getKey() >= level) {
                indexes.addAll(entry.getValue());
            }
        }
        List<int[]> ranges = new ArrayList<>();
        int start = -1;
        int prev = -1;
        // Splits the sorted indexes into runs: {2,3,4,5,8} becomes [2,5] and [8,8]. The start of
        // -1 marks that no run has begun yet, since indexes are never negative.
        for (int index : indexes) {
            if (start < 0) {
                start = index;
            } else if (index != prev + 1) {
                ranges.add(new int[]{start, prev});
                start = index;
            }
            prev = index;
        }
        // Closes the last open run; an empty index set leaves start at -1 and returns an empty
        // list.
        if (start >= 0) {
            ranges.add(new int[]{start, prev});
        }
        return ranges;
    }

}
