package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 维度成员的简要信息（所属维度、成员 id、编码、名称）
 */
public class MemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private DimensionPojo dimensionPojo;
    private Long memberIdLong;
    private String memberNumberString;
    private String memberNameString;

    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }

    public void setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public String getMemberNameString() {
        return memberNameString;
    }

    public void setMemberNameString(String memberNameString) {
        this.memberNameString = memberNameString;
    }
}
