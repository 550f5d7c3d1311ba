package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

/**
 * excel开放查询方案的一个维度：位置（页面/行/列）、维度与成员
 */
public class AdHocSolutionDimMember {

    private long id;
    private long solutionId;
    private int type;
    private long dimensionId;
    private long dimensionIndex;
    private String member;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getSolutionId() { return solutionId; }
    public void setSolutionId(long solutionId) { this.solutionId = solutionId; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public long getDimensionId() { return dimensionId; }
    public void setDimensionId(long dimensionId) { this.dimensionId = dimensionId; }
    public long getDimensionIndex() { return dimensionIndex; }
    public void setDimensionIndex(long dimensionIndex) { this.dimensionIndex = dimensionIndex; }
    public String getMember() { return member; }
    public void setMember(String member) { this.member = member; }
}
