package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * excel插件：数据集（业务模型下）及其维度
 */
public class ExcelBizModelEntity {

    private long id;
    private String name;
    private String number;
    private long bizScopeId;
    private String bizScopeName;
    private String bizScopeNumber;
    private long dimensionId;
    private String dimensionName;
    private String dimensionNumber;
    private String dimensionShortNumber;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public long getBizScopeId() { return bizScopeId; }
    public void setBizScopeId(long bizScopeId) { this.bizScopeId = bizScopeId; }
    public String getBizScopeName() { return bizScopeName; }
    public void setBizScopeName(String bizScopeName) { this.bizScopeName = bizScopeName; }
    public String getBizScopeNumber() { return bizScopeNumber; }
    public void setBizScopeNumber(String bizScopeNumber) { this.bizScopeNumber = bizScopeNumber; }
    public long getDimensionId() { return dimensionId; }
    public void setDimensionId(long dimensionId) { this.dimensionId = dimensionId; }
    public String getDimensionName() { return dimensionName; }
    public void setDimensionName(String dimensionName) { this.dimensionName = dimensionName; }
    public String getDimensionNumber() { return dimensionNumber; }
    public void setDimensionNumber(String dimensionNumber) { this.dimensionNumber = dimensionNumber; }
    public String getDimensionShortNumber() { return dimensionShortNumber; }
    public void setDimensionShortNumber(String dimensionShortNumber) { this.dimensionShortNumber = dimensionShortNumber; }
}
