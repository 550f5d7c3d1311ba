package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 审批调整维度方案（eb_adjustdimension）的一行：维度、成员层级或指定成员、范围类型，及取组织的字段
 */
public class ApproveAdjustDimEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String level;
    private String entityField;
    private ApproveAdjDimTypeEnum.RangeTypeEnum type;
    private Set<Long> members = new HashSet<>(4);


    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getEntityField() {
        return entityField;
    }

    public void setEntityField(String entityField) {
        this.entityField = entityField;
    }

    public ApproveAdjDimTypeEnum.RangeTypeEnum getType() {
        return type;
    }

    public void setType(ApproveAdjDimTypeEnum.RangeTypeEnum type) {
        this.type = type;
    }

    public Set<Long> getMembers() {
        return members;
    }

    public void setMembers(Set<Long> members) {
        this.members = members;
    }

}
