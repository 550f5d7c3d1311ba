package kd.epm.eb.common.permission.membPerm;

import java.io.Serializable;

/**
 * 参与权限校验的一个维度成员或属性值：isMember 为 false 时 memberId 为属性值 id；memberNum 为显示的编码/名称
 */
public class MemberItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean member;
    private final Long memberId;
    private final String memberNum;

    public MemberItem(boolean isMember, Long memberId) {
        this(isMember, memberId, null);
    }

    public MemberItem(boolean isMember, Long memberId, String memberNum) {
        this.member = isMember;
        this.memberId = memberId;
        this.memberNum = memberNum;
    }

    public boolean isMember() {
        return member;
    }

    public Long getMemberId() {
        return memberId;
    }

    public String getMemberNum() {
        return memberNum;
    }
}
