package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * excel插件：维度成员
 */
public class ExcelDimMemberEntity {

    private long id;
    private long memberId;
    private String number;
    private String name;
    private boolean isLeaf;
    private int level;
    private long parentId;
    private Date createTime;
    private Date modifyTime;
    private String longNumber;
    private long dseq;
    private long dimensionId;
    private String memberSource;
    private long schemeId;
    private String dataType;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getMemberId() { return memberId; }
    public void setMemberId(long memberId) { this.memberId = memberId; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean getIsLeaf() { return isLeaf; }
    public void setIsLeaf(boolean isLeaf) { this.isLeaf = isLeaf; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public long getParentId() { return parentId; }
    public void setParentId(long parentId) { this.parentId = parentId; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public long getDseq() { return dseq; }
    public void setDseq(long dseq) { this.dseq = dseq; }
    public long getDimensionId() { return dimensionId; }
    public void setDimensionId(long dimensionId) { this.dimensionId = dimensionId; }
    public String getMemberSource() { return memberSource; }
    public void setMemberSource(String memberSource) { this.memberSource = memberSource; }
    public long getSchemeId() { return schemeId; }
    public void setSchemeId(long schemeId) { this.schemeId = schemeId; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
}
