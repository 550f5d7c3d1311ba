package kd.epm.eb.common.centralapproval;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.applybill.AuditRecordObj;

/**
 * 审批调整记录（eb_appadjustrecord）：哪张审批单做的调整（模板、行的维度成员、列，前后的值）
 */
public class AppAdjustRecord extends AuditRecordObj {

    private static final long serialVersionUID = 1L;

    private String approveBillNo;

    /** 调整所在行的维度成员（维度编码 -> 成员 id） */
    public Map<String, Long> getDimMemberMap() {
        return getRowDimMembs();
    }

    /** 调整的列 */
    public List<AdjustRecordColInfo> getColDataInfos() {
        return Collections.singletonList(new AdjustRecordColInfo(getColumnKey()));
    }

    public String getApproveBillNo() {
        return approveBillNo;
    }

    public void setApproveBillNo(String approveBillNo) {
        this.approveBillNo = approveBillNo;
    }
}
