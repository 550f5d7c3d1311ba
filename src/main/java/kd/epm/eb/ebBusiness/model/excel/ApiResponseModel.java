package kd.epm.eb.ebBusiness.model.excel;

/**
 * web API（excel插件）的应答：是否成功与返回数据
 */
public class ApiResponseModel {

    private boolean success = true;
    private Object backData;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public Object getBackData() { return backData; }
    public void setBackData(Object backData) { this.backData = backData; }
}
