package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 表格（报表、分析）上使用的维度及其成员。
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private String memberModel;
    private boolean customProperty;
    private final List<Member> members = new ArrayList<>(16);

    public Dimension() {
    }

    public Dimension(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public boolean hasCustomProperty() {
        return customProperty;
    }

    public void setCustomProperty(boolean customProperty) {
        this.customProperty = customProperty;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void add(Member member) {
        members.add(member);
    }

    public void clearMember() {
        members.clear();
    }
}
