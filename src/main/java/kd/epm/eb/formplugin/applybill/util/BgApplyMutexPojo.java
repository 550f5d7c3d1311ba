/*
 * Holds one editing claim on an approval bill: the bill id plus the user's id, IP and name.
 * BgApplyLockUtils joins the three user fields with underscores into a cache value stored under
 * the approval id, and rebuilds instances from that value.
 */
package kd.epm.eb.formplugin.applybill.util;

public class BgApplyMutexPojo {

    /**
     * 人员名
     */
    private String UserName;

    /**
     * 人员id
     */
    private String UserId;

    /**
     * 人员IP
     */
    private String UserIP;

    /**
     * 审批单ID
     */
    private String ApprovalId;

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public String getUserIP() {
        return UserIP;
    }

    public void setUserIP(String userIP) {
        UserIP = userIP;
    }

    public String getApprovalId() {
        return ApprovalId;
    }

    public void setApprovalId(String approvalId) {
        ApprovalId = approvalId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }
}
