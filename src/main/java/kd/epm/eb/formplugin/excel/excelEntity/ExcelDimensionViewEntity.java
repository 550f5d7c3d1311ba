package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * excel插件：维度视图
 */
public class ExcelDimensionViewEntity {

    private long id;
    private String number;
    private String name;
    private long parentId;
    private boolean leaf;
    private int level;
    private Date modifyTime;
    private String longNumber;
    private boolean effectiveStatus;
    private boolean legalOrgView;
    private boolean enable;
    private int nodeType;
    private int usage;
    private long baseview;
    private long dimension;
    private int source;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getParentId() { return parentId; }
    public void setParentId(long parentId) { this.parentId = parentId; }
    public boolean getLeaf() { return leaf; }
    public void setLeaf(boolean leaf) { this.leaf = leaf; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public boolean getEffectiveStatus() { return effectiveStatus; }
    public void setEffectiveStatus(boolean effectiveStatus) { this.effectiveStatus = effectiveStatus; }
    public boolean getLegalOrgView() { return legalOrgView; }
    public void setLegalOrgView(boolean legalOrgView) { this.legalOrgView = legalOrgView; }
    public boolean getEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public int getNodeType() { return nodeType; }
    public void setNodeType(int nodeType) { this.nodeType = nodeType; }
    public int getUsage() { return usage; }
    public void setUsage(int usage) { this.usage = usage; }
    public long getBaseview() { return baseview; }
    public void setBaseview(long baseview) { this.baseview = baseview; }
    public long getDimension() { return dimension; }
    public void setDimension(long dimension) { this.dimension = dimension; }
    public int getSource() { return source; }
    public void setSource(int source) { this.source = source; }
}
