package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * 审批互斥（eb_approvemutex）：一张单据的一个流程节点正被谁（用户、IP）审批，及其归口方案
 */
public class ApproveMutex implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billNo;
    private String nodeNumber;
    private Set<Long> centralSchemes;
    private Long modelId;
    private Long approverId;
    private Date createDate;
    private String uniqueKey;
    private String ipAddress;


    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public Set<Long> getCentralSchemes() {
        return centralSchemes;
    }

    public void setCentralSchemes(Set<Long> centralSchemes) {
        this.centralSchemes = centralSchemes;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getApproverId() {
        return approverId;
    }

    public void setApproverId(Long approverId) {
        this.approverId = approverId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

}
