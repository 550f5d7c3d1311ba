package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * 表格（报表、分析）上使用的维度成员：成员或属性值，带取数范围。
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private boolean leaf = true;
    private int range = RangeEnum.ONLY.getIndex();
    private boolean property;

    public Member() {
    }

    public Member(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    /** 由模型缓存中的成员生成，范围为仅自身 */
    public static Member loadFormCache(kd.epm.eb.common.cache.impl.Member cacheMember) {
        if (cacheMember == null) {
            return null;
        }
        Member member = new Member(cacheMember.getId(), cacheMember.getNumber(), cacheMember.getName());
        member.setLongNumber(cacheMember.getLongNumber());
        member.setLeaf(cacheMember.isLeaf());
        return member;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** 范围：RangeEnum 的 index */
    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    /** 是否为属性值（而非成员） */
    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }

    @Override
    public String toString() {
        return number;
    }
}
