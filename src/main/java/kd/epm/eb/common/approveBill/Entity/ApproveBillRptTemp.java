package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

/**
 * 提交审批单时选中的报表：编制流程、组织、模板及其状态
 */
public class ApproveBillRptTemp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long rptId;
    private Long orgId;
    private String tempName;
    private String status;
    private Long approveBillId;

    public ApproveBillRptTemp() {
    }

    public ApproveBillRptTemp(Long rptId, Long orgId, String tempName, String status) {
        this.rptId = rptId;
        this.orgId = orgId;
        this.tempName = tempName;
        this.status = status;
    }

    public Long getRptId() {
        return rptId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getTempName() {
        return tempName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }
}
