package kd.epm.eb.business.qinganalysis.model;

import java.util.List;

/**
 * 数值字段配置中的一个维度及其成员
 */
public class DimensionDto {
    private String dimNumber;
    private List<DimMemberDto> members;

    public String getDimNumber() { return dimNumber; }
    public void setDimNumber(String dimNumber) { this.dimNumber = dimNumber; }
    public List<DimMemberDto> getMembers() { return members; }
    public void setMembers(List<DimMemberDto> members) { this.members = members; }
}
