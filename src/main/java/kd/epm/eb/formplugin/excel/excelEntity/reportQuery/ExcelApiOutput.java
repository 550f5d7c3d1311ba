package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

/**
 * excel插件保存、删除一类请求的结果
 */
public class ExcelApiOutput {

    private boolean success;
    private long id;
    private String message;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
