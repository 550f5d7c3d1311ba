package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

import java.util.List;

/**
 * excel开放查询：查询方案及其各维度成员
 */
public class AdHocSolution {

    private long id;
    private String number;
    private String name;
    private long modelId;
    private List<AdHocSolutionDimMember> dimMembers;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getModelId() { return modelId; }
    public void setModelId(long modelId) { this.modelId = modelId; }
    public List<AdHocSolutionDimMember> getDimMembers() { return dimMembers; }
    public void setDimMembers(List<AdHocSolutionDimMember> dimMembers) { this.dimMembers = dimMembers; }
}
