package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

/**
 * 维度管理界面当前的成员（维度的成员实体或视图成员 eb_viewmember）。
 */
public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long parentId;
    private String longnumber;
    private int level;
    private String membersource;

    public MemberInfo() {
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

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getMembersource() {
        return membersource;
    }

    public void setMembersource(String membersource) {
        this.membersource = membersource;
    }
}
