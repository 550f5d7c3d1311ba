package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * excel插件：属性枚举值
 */
public class ExcelEnumValueEntity {

    private long id;
    private long dimensionId;
    private String name;
    private String value;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getDimensionId() { return dimensionId; }
    public void setDimensionId(long dimensionId) { this.dimensionId = dimensionId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
