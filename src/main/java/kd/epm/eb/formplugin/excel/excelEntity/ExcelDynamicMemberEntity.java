package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * excel插件：动态或静态成员
 */
public class ExcelDynamicMemberEntity {

    private long id;
    private String name;
    private String number;
    private int memberScope;
    private boolean dynamic;
    private String dimensionNumber;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public int getMemberScope() { return memberScope; }
    public void setMemberScope(int memberScope) { this.memberScope = memberScope; }
    public boolean getDynamic() { return dynamic; }
    public void setDynamic(boolean dynamic) { this.dynamic = dynamic; }
    public String getDimensionNumber() { return dimensionNumber; }
    public void setDimensionNumber(String dimensionNumber) { this.dimensionNumber = dimensionNumber; }
}
