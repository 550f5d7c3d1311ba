package kd.epm.eb.common.pojo.MultiDim;

import java.io.Serializable;

/**
 * 多维度组合中一个维度的取值：成员或属性值的 id
 */
public class MultiDimMemberVal implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean member;
    private long memberId;

    /** true 为维度成员，false 为属性值 */
    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }
}
