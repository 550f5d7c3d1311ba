package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    private AppBillStatusEnum billStatus = AppBillStatusEnum.SAVE;
    private boolean mainbill;
    private Long creator;
    /** 审批类型（eb_approvaltypeentity） */
    private Set<Long> approvetypes = new HashSet<>(4);
    /** 分解单的审批配置 */
    private List<ApproveBillConfig> approveconfig = new ArrayList<>(4);
    private List<ApproveBillEntry> approveBillEntries = new ArrayList<>(4);
    /** 各审批人用过的审批方案编码 */
    private Map<Long, Set<String>> centralProcessPlan;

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

    public AppBillStatusEnum getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(AppBillStatusEnum billStatus) {
        this.billStatus = billStatus;
    }

    public boolean isMainbill() {
        return mainbill;
    }

    public void setMainbill(boolean mainbill) {
        this.mainbill = mainbill;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Set<Long> getApprovetypes() {
        return approvetypes;
    }

    public List<ApproveBillConfig> getApproveconfig() {
        return approveconfig;
    }

    public List<ApproveBillEntry> getApproveBillEntries() {
        return approveBillEntries;
    }

    public Map<Long, Set<String>> getCentralProcessPlan() {
        return centralProcessPlan;
    }

    public void setCentralProcessPlan(Map<Long, Set<String>> centralProcessPlan) {
        this.centralProcessPlan = centralProcessPlan;
    }
}
