package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

/**
 * excel开放查询：用户保存的查询方案（列表项）
 */
public class ExcelViewSolution {

    private long id;
    private String number;
    private String name;
    private long modelId;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getModelId() { return modelId; }
    public void setModelId(long modelId) { this.modelId = modelId; }
}
