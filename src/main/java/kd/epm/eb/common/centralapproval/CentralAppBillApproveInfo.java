package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Date;

/**
 * 集中审批单的经办信息：创建、修改、审批的人与时间
 */
public class CentralAppBillApproveInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long creator;
    private Date createDate;
    private Long modifier;
    private Date modifyDate;
    private Long approver;
    private Date approveDate;

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getApprover() {
        return approver;
    }

    public void setApprover(Long approver) {
        this.approver = approver;
    }

    public Date getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(Date approveDate) {
        this.approveDate = approveDate;
    }
}
