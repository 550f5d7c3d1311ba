package kd.epm.eb.common.formula;

import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;

/**
 * 表达式在表格上求值的上下文：当前行，列标识（f + 列）-> 列索引
 */
public class SheetExpressionContext {

    private Map<String, Integer> measureIndex;
    private XSSFRow row;

    public Map<String, Integer> getMeasureIndex() {
        return measureIndex;
    }

    public void setMeasureIndex(Map<String, Integer> measureIndex) {
        this.measureIndex = measureIndex;
    }

    public XSSFRow getRow() {
        return row;
    }

    public void setRow(XSSFRow row) {
        this.row = row;
    }
}
