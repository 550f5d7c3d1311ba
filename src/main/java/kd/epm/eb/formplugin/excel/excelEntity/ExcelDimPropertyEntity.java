package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * excel插件：维度自定义属性
 */
public class ExcelDimPropertyEntity {

    private long id;
    private String number;
    private String name;
    private long parentId;
    private int level;
    private String longNumber;
    private long dseq;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getParentId() { return parentId; }
    public void setParentId(long parentId) { this.parentId = parentId; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public long getDseq() { return dseq; }
    public void setDseq(long dseq) { this.dseq = dseq; }
}
