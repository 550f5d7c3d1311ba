// Stand-in for the Cosmic platform's kd.bos.entity.report.CellStyle: how one cell of a grid is shown (row, field, colours).
package kd.bos.entity.report;

public class CellStyle {

    private int row;
    private String fieldKey;
    private String foreColor;
    private String backColor;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    @Override
    public String toString() {
        return "row " + row + " " + fieldKey + (foreColor == null ? "" : " fore " + foreColor)
                + (backColor == null ? "" : " back " + backColor);
    }
}
