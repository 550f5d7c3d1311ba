package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

/**
 * 集中审批单的申报分录（centralapprptentity）：申报组织、汇总组织、申报模板，来源申报单与汇总单编号
 */
public class ApproveBillEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long entity;
    private Long centralEntity;
    private Long template;
    private String reportBillNo;
    private String sumBillNo;

    public Long getEntity() {
        return entity;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }

    public Long getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(Long centralEntity) {
        this.centralEntity = centralEntity;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public String getReportBillNo() {
        return reportBillNo;
    }

    public void setReportBillNo(String reportBillNo) {
        this.reportBillNo = reportBillNo;
    }

    public String getSumBillNo() {
        return sumBillNo;
    }

    public void setSumBillNo(String sumBillNo) {
        this.sumBillNo = sumBillNo;
    }
}
