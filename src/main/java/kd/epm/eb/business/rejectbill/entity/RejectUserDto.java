package kd.epm.eb.business.rejectbill.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 可驳回给的审批人：审批单号、审批节点、审批人及其组织、审批时间
 */
public class RejectUserDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billNo;
    private Long userId;
    private String approveOrg;
    private String approveNodeName;
    private Date approveDate;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getApproveOrg() {
        return approveOrg;
    }

    public void setApproveOrg(String approveOrg) {
        this.approveOrg = approveOrg;
    }

    public String getApproveNodeName() {
        return approveNodeName;
    }

    public void setApproveNodeName(String approveNodeName) {
        this.approveNodeName = approveNodeName;
    }

    public Date getApproveDate() {
        return approveDate;
    }

    public void setApproveDate(Date approveDate) {
        this.approveDate = approveDate;
    }
}
