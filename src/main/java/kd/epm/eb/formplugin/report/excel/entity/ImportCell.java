/*
 * Holds one cell read from an xlsx sheet: its data type, number-format index and string, raw text
 * and an already resolved value. getDataValue turns these into display text. The three-argument
 * constructor leaves the type at SSTINDEX and originalValue null, so getDataValue then just
 * returns the trimmed value.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ImportCell {

    /**
     * 下一个单元格的数据类型
     */
    private ExcelXlsxReader.CellDataType nextDataType = ExcelXlsxReader.CellDataType.SSTINDEX;
    /**
     * 格式化索引
     */
    private short formatIndex;
    /**
     * 格式化字符串
     */
    private String formatString;

    /**
     * 原始值
     */
    private String originalValue;

    /**
     * 数据
     */
    private String value;

    public ImportCell(short formatIndex, String formatString, String value) {
        this.formatIndex = formatIndex;
        this.formatString = formatString;
        this.value = value;
    }

    public ImportCell(ExcelXlsxReader.CellDataType nextDataType, short formatIndex, String formatString, String originalValue, String value) {
        this.nextDataType = nextDataType;
        this.formatIndex = formatIndex;
        this.formatString = formatString;
        this.originalValue = originalValue;
        this.value = value;
    }

    public ExcelXlsxReader.CellDataType getNextDataType() {
        return nextDataType;
    }

    public void setNextDataType(ExcelXlsxReader.CellDataType nextDataType) {
        this.nextDataType = nextDataType;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public short getFormatIndex() {
        return formatIndex;
    }

    public void setFormatIndex(short formatIndex) {
        this.formatIndex = formatIndex;
    }

    public String getFormatString() {
        return formatString;
    }

    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 单元格格式化
     * @param formatter
     */
    public String  getDataValue(DataFormatter formatter) {
        String thisStr = "";
        // Every branch except SSTINDEX and the NUMBER fallback reads originalValue rather than
        // value.
        switch (nextDataType) {
            case BOOL:
                char first = originalValue.charAt(0);
                // Only the first character is checked: "0" gives FALSE, any other character, such
                // as "1", gives TRUE.
                thisStr = first == '0' ? "FALSE" : "TRUE";
                break;
            case ERROR:
            case FORMULA:
                thisStr = originalValue;
                break;
            case INLINESTR:
                XSSFRichTextString rtsi = new XSSFRichTextString(originalValue);
                thisStr = rtsi.toString();
                break;
            case SSTINDEX:
                thisStr = value;
                break;
            case NUMBER:
                if (formatString != null) {
                    // A number counts as a date if POI recognises the format, or if its index is
                    // in specialDateFormatIndex. This branch returns early, so it skips the trim
                    // at the end of the method.
                    if (DateUtil.isADateFormat(formatIndex, formatString) || ExcelXlsxReader.specialDateFormatIndex.contains(formatIndex)) {
                        // 是日期格式
                        thisStr = formatter.formatRawCellContents(Double.parseDouble(originalValue), formatIndex, formatString);
                        // 日期里面有个"T",需要去掉
                        thisStr = thisStr.replace("T", " ");
                        thisStr = thisStr.replace("00:00:00", "");
                        return thisStr;
                    }
                    // A format string containing "%", such as "0.00%", makes the formatter render
                    // a raw "0.125" as "12.50%".
                    if (formatString.contains("%")) {
                        thisStr = formatter.formatRawCellContents(Double.parseDouble(originalValue), formatIndex, formatString).trim();
                        return thisStr;
                    }
                }
                // Other numbers, and any number whose formatString is null, fall back to the
                // stored value.
                thisStr = value;
                break;
            case DATE:
                // Runs the same cleanup as the date-format NUMBER branch, but the result does go
                // through the final trim.
                thisStr = formatter.formatRawCellContents(Double.parseDouble(originalValue), formatIndex, formatString);
                // 日期里面有个"T",需要去掉
                thisStr = thisStr.replace("T", " ");
                thisStr = thisStr.replace("00:00:00", "");
                break;
            default:
                // An unknown type yields a single space, which the trim below reduces to "".
                thisStr = " ";
                break;
        }
        return thisStr.trim();
    }

}
