package kd.epm.eb.business.qinganalysis.model;

/**
 * 数值字段配置中某维度的成员（或变量）及其范围
 */
public class DimMemberDto {
    private Long id;
    private String number;
    private String name;
    private String scope;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
}
