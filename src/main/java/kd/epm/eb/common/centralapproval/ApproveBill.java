package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

/**
 * 集中审批单（eb_centralappbill）：申报组织、申报方案，拆出的分解单（parentid 指向主单）及其归口组织、审批节点
 */
public class ApproveBill implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String billNo;
    private Long model;
    private Long reportEntity;
    private Long reportScheme;
    private Long parentId = 0L;
    private Long centralOrg = 0L;
    private String curNode;
    private AppBillSubStatusEnum subStatusEnum;
    private boolean hasSubitems;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getReportEntity() {
        return reportEntity;
    }

    public void setReportEntity(Long reportEntity) {
        this.reportEntity = reportEntity;
    }

    public Long getReportScheme() {
        return reportScheme;
    }

    public void setReportScheme(Long reportScheme) {
        this.reportScheme = reportScheme;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getCentralOrg() {
        return centralOrg;
    }

    public void setCentralOrg(Long centralOrg) {
        this.centralOrg = centralOrg;
    }

    public String getCurNode() {
        return curNode;
    }

    public void setCurNode(String curNode) {
        this.curNode = curNode;
    }

    public AppBillSubStatusEnum getSubStatusEnum() {
        return subStatusEnum;
    }

    public void setSubStatusEnum(AppBillSubStatusEnum subStatusEnum) {
        this.subStatusEnum = subStatusEnum;
    }

    public boolean isHasSubitems() {
        return hasSubitems;
    }

    public void setHasSubitems(boolean hasSubitems) {
        this.hasSubitems = hasSubitems;
    }
}
