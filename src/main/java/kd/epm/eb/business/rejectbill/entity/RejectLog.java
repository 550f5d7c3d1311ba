package kd.epm.eb.business.rejectbill.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 退回记录（eb_rejectlog）：审批单上一个模板的一行数据被退回生成的退回单、状态，及退回单上各行的明细
 */
public class RejectLog {

    private Long templateId;
    private String bhbillNumber;
    private String rejectStatus;
    /** 被退回的行（JSON 数组，其中的对象为列标识 -> 值） */
    private String dataJson;
    private final List<RejectLogDetail> rejectLogDetails = new ArrayList<>(4);

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getBhbillNumber() {
        return bhbillNumber;
    }

    public void setBhbillNumber(String bhbillNumber) {
        this.bhbillNumber = bhbillNumber;
    }

    public String getRejectStatus() {
        return rejectStatus;
    }

    public void setRejectStatus(String rejectStatus) {
        this.rejectStatus = rejectStatus;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    public List<RejectLogDetail> getRejectLogDetails() {
        return rejectLogDetails;
    }
}
