package kd.epm.eb.formplugin.dataUpload;

/**
 * 数据上传科目映射的一行：源科目、目标科目、生效起止期间与状态
 */
public class EbDataUploadEntity {
    private String srcdimNumber;
    private String trgdimNumber;
    private String startDate;
    private String endDate;
    private String accountStatus;

    public String getSrcdimNumber() { return srcdimNumber; }
    public void setSrcdimNumber(String srcdimNumber) { this.srcdimNumber = srcdimNumber; }
    public String getTrgdimNumber() { return trgdimNumber; }
    public void setTrgdimNumber(String trgdimNumber) { this.trgdimNumber = trgdimNumber; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public String getAccountStatus() { return accountStatus; }
    public void setAccountStatus(String accountStatus) { this.accountStatus = accountStatus; }
}
