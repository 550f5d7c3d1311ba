package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 集中审批单打开申报单审批页面时传给该页面的信息（页面参数 applyAuditParam 的 JSON）：单据、状态、可见与可审的组织、科目、模板、成员，审批链与审批方案
 */
public class CentralAppShowInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billNo;
    private String centralBillNo;
    private Long model = 0L;
    private Long bizModel = 0L;
    private String status = "";
    private String billShowStatus = "notApprove";
    private Set<Long> entitySet = new HashSet<>(16);
    private Set<Long> accountSet = new HashSet<>(16);
    private Set<Long> templates = new LinkedHashSet<>(16);
    private Set<String> reportBillNos = new HashSet<>(16);
    private Set<String> refedBillNos = new HashSet<>(16);
    private CentralAppChain centralAppChain = new CentralAppChain();
    private List<ApproveBillConfig> approveBillConfigs = new ArrayList<>(4);
    private String adjustDimensionNumber;
    private String rejectNode;
    private String rejectNodeName;
    private boolean hasSubChildren;
    private boolean mainBill;
    private Set<String> curPlans = new HashSet<>(4);
    private Map<String, Set<Long>> appDimMemLevel = new HashMap<>(4);
    private Set<Long> mutexAccount = new HashSet<>(4);
    private Set<Long> mutexEntity = new HashSet<>(4);
    /** 当前审批所用的归口方案 */
    private Set<Long> curCentralScheme = new HashSet<>(4);
    private CentralAppBillApproveInfo approveInfo = new CentralAppBillApproveInfo();


    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getCentralBillNo() {
        return centralBillNo;
    }

    public void setCentralBillNo(String centralBillNo) {
        this.centralBillNo = centralBillNo;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBillShowStatus() {
        return billShowStatus;
    }

    public void setBillShowStatus(String billShowStatus) {
        this.billShowStatus = billShowStatus;
    }

    public Set<Long> getEntitySet() {
        return entitySet;
    }

    public void setEntitySet(Set<Long> entitySet) {
        this.entitySet = entitySet;
    }

    public Set<Long> getAccountSet() {
        return accountSet;
    }

    public void setAccountSet(Set<Long> accountSet) {
        this.accountSet = accountSet;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public Set<String> getReportBillNos() {
        return reportBillNos;
    }

    public void setReportBillNos(Set<String> reportBillNos) {
        this.reportBillNos = reportBillNos;
    }

    public Set<String> getRefedBillNos() {
        return refedBillNos;
    }

    public void setRefedBillNos(Set<String> refedBillNos) {
        this.refedBillNos = refedBillNos;
    }

    public CentralAppChain getCentralAppChain() {
        return centralAppChain;
    }

    public void setCentralAppChain(CentralAppChain centralAppChain) {
        this.centralAppChain = centralAppChain;
    }

    public List<ApproveBillConfig> getApproveBillConfigs() {
        return approveBillConfigs;
    }

    public void setApproveBillConfigs(List<ApproveBillConfig> approveBillConfigs) {
        this.approveBillConfigs = approveBillConfigs;
    }

    public String getAdjustDimensionNumber() {
        return adjustDimensionNumber;
    }

    public void setAdjustDimensionNumber(String adjustDimensionNumber) {
        this.adjustDimensionNumber = adjustDimensionNumber;
    }

    public String getRejectNode() {
        return rejectNode;
    }

    public void setRejectNode(String rejectNode) {
        this.rejectNode = rejectNode;
    }

    public String getRejectNodeName() {
        return rejectNodeName;
    }

    public void setRejectNodeName(String rejectNodeName) {
        this.rejectNodeName = rejectNodeName;
    }

    public boolean isHasSubChildren() {
        return hasSubChildren;
    }

    public void setHasSubChildren(boolean hasSubChildren) {
        this.hasSubChildren = hasSubChildren;
    }

    public boolean isMainBill() {
        return mainBill;
    }

    public void setMainBill(boolean mainBill) {
        this.mainBill = mainBill;
    }

    public Set<String> getCurPlans() {
        return curPlans;
    }

    public void setCurPlans(Set<String> curPlans) {
        this.curPlans = curPlans;
    }

    public Map<String, Set<Long>> getAppDimMemLevel() {
        return appDimMemLevel;
    }

    public void setAppDimMemLevel(Map<String, Set<Long>> appDimMemLevel) {
        this.appDimMemLevel = appDimMemLevel;
    }

    public Set<Long> getMutexAccount() {
        return mutexAccount;
    }

    public void setMutexAccount(Set<Long> mutexAccount) {
        this.mutexAccount = mutexAccount;
    }

    public Set<Long> getMutexEntity() {
        return mutexEntity;
    }

    public void setMutexEntity(Set<Long> mutexEntity) {
        this.mutexEntity = mutexEntity;
    }


    public Set<Long> getCurCentralScheme() {
        return curCentralScheme;
    }

    public void setCurCentralScheme(Set<Long> curCentralScheme) {
        this.curCentralScheme = curCentralScheme;
    }

    public CentralAppBillApproveInfo getApproveInfo() {
        return approveInfo;
    }

    public void setApproveInfo(CentralAppBillApproveInfo approveInfo) {
        this.approveInfo = approveInfo;
    }
}
