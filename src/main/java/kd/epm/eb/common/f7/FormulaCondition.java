package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.List;

/**
 * 一个维度的执行范围：维度编码及其成员条件
 */
public class FormulaCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimensionNumber;
    private List<MemberCondition> memberList;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }
}
