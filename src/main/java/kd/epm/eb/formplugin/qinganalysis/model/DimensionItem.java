package kd.epm.eb.formplugin.qinganalysis.model;

/**
 * 数值字段池中的一个维度（编码、名称）
 */
public class DimensionItem {
    private String number;
    private String name;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
