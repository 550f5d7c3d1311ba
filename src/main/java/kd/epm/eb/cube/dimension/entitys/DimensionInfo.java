package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

/**
 * 维度管理界面当前的维度（epm_dimension）。
 */
public class DimensionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private String membermodel;
    private boolean sysDimension;

    public DimensionInfo() {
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

    public String getMembermodel() {
        return membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        this.sysDimension = sysDimension;
    }
}
