package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;

/**
 * 执行条件中一个维度的一个成员及其范围（RangeEnum 的值）
 */
public class DataIntegrationMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimensionNumberString;
    private Long memberIdLong;
    private String memberNumberString;
    private String scopeString;

    public String getDimensionNumberString() { return dimensionNumberString; }
    public void setDimensionNumberString(String dimensionNumberString) { this.dimensionNumberString = dimensionNumberString; }
    public Long getMemberIdLong() { return memberIdLong; }
    public void setMemberIdLong(Long memberIdLong) { this.memberIdLong = memberIdLong; }
    public String getMemberNumberString() { return memberNumberString; }
    public void setMemberNumberString(String memberNumberString) { this.memberNumberString = memberNumberString; }
    public String getScopeString() { return scopeString; }
    public void setScopeString(String scopeString) { this.scopeString = scopeString; }
}
