package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.applybill.AuditRecordObj;

/**
 * 审批调整记录（eb_appadjustrecord）：哪张审批单做的调整（模板、行的维度成员、列，前后的值）
 */
public class AppAdjustRecord extends AuditRecordObj {

    private static final long serialVersionUID = 1L;

    private String approveBillNo;

    public String getApproveBillNo() {
        return approveBillNo;
    }

    public void setApproveBillNo(String approveBillNo) {
        this.approveBillNo = approveBillNo;
    }
}
