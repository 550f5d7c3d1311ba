package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

/**
 * 审批单提交信息：提交的维度范围，及是否在审批单中提交
 */
public class ApproveBillSubMitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ApproveBillSubMitDim submitDims;
    private boolean submitInApproveBill;

    public ApproveBillSubMitDim getSubmitDims() {
        return submitDims;
    }

    public void setSubmitDims(ApproveBillSubMitDim submitDims) {
        this.submitDims = submitDims;
    }

    public boolean isSubmitInApproveBill() {
        return submitInApproveBill;
    }

    public void setSubmitInApproveBill(boolean submitInApproveBill) {
        this.submitInApproveBill = submitInApproveBill;
    }
}
