package kd.epm.eb.business.rpa.model;

/**
 * 一个单元格的映射：value 为久其单元格 "[行,列]"，ebCell 为报表单元格 "行#列"（从 0 起）
 */
public class CellMapping {
    private String value;
    private String ebCell;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getEbCell() { return ebCell; }
    public void setEbCell(String ebCell) { this.ebCell = ebCell; }
}
