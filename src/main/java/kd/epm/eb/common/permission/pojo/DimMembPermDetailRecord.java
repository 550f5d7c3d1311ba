package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * 维度成员权限明细：主记录下第 seq 行中第 index 个维度的成员（或属性值）；同一行各维度共用该行的权限值 permVal
 * （DimMembPermType 的 divNum 按位或）。
 */
public class DimMembPermDetailRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long mainId;
    private final long entryId;
    private final Long memberId;
    private byte permVal;
    private final int seq;
    private final boolean member;
    private final int index;

    public DimMembPermDetailRecord(long mainId, long entryId, Long memberId, byte permVal, int seq, boolean isMember, int index) {
        this.mainId = mainId;
        this.entryId = entryId;
        this.memberId = memberId;
        this.permVal = permVal;
        this.seq = seq;
        this.member = isMember;
        this.index = index;
    }

    public long getMainId() {
        return mainId;
    }

    public long getEntryId() {
        return entryId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public byte getPermVal() {
        return permVal;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isMember() {
        return member;
    }

    public int getIndex() {
        return index;
    }
}
