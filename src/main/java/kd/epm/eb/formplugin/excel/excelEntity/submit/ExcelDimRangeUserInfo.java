package kd.epm.eb.formplugin.excel.excelEntity.submit;

/**
 * excel报表提交页面：提交人信息
 */
public class ExcelDimRangeUserInfo {

    private long userId;
    private String userName;
    private String userNumber;

    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserNumber() { return userNumber; }
    public void setUserNumber(String userNumber) { this.userNumber = userNumber; }
}
