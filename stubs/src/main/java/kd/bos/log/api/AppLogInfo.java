// Stand-in for the Cosmic platform's kd.bos.log.api.AppLogInfo: one entry of the business operation log (who did what,
// in which app, on which object, when).
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private String opName;
    private String opDescription;
    private String bizAppID;
    private String bizObjID;
    private Long userID;
    private Date opTime;
    private String clientIP;

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }
}
