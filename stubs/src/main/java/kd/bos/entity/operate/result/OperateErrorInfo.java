// Stand-in for the Cosmic platform's kd.bos.entity.operate.result.OperateErrorInfo: an error of an operation, about
// one row.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private String title;
    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String title, String message, Object pkValue) {
        this.title = title;
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

}
