// Stand-in for the Cosmic platform's kd.bos.entity.report.CellStyle: how one cell of a grid is shown.
package kd.bos.entity.report;

public class CellStyle {

    private String fieldKey;
    private int row;
    private String foreColor;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public String toString() {
        return fieldKey + "[" + row + "] " + foreColor;
    }
}
