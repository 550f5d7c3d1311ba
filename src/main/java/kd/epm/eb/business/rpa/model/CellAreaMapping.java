package kd.epm.eb.business.rpa.model;

import java.util.List;

/**
 * 一个数据区域的单元格映射：area 为 "g_序号"（固定区）或 "d_序号"（浮动区）
 */
public class CellAreaMapping {
    private String area;
    private List<Object> mappings;

    public String getArea() { return area; }
    public void setArea(String area) { this.area = area; }
    public List<Object> getMappings() { return mappings; }
    public void setMappings(List<Object> mappings) { this.mappings = mappings; }
}
