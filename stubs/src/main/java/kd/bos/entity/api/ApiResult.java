// Stand-in for the Cosmic platform's kd.bos.entity.api.ApiResult: the answer of a web API (success, message, error
// code, data).
package kd.bos.entity.api;

public class ApiResult {

    private boolean success = true;
    private String errorCode = "0";
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setData(data);
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setErrorCode("400");
        r.setMessage(message);
        return r;
    }

    public static ApiResult ex(Exception e) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setErrorCode("500");
        r.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
