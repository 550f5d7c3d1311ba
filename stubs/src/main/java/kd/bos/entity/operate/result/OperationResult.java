// Stand-in for the Cosmic platform's kd.bos.entity.operate.result.OperationResult: the outcome of an operation
// (success, message, ids done, errors).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success && allErrorInfo.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The number of bills the operation was on: nothing here reads it back, so it is not kept. */
    public void setBillCount(int billCount) {
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return new ValidateResultCollection(allErrorInfo);
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add(info);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(isSuccess() ? "success" : "failed");
        if (message != null) {
            sb.append(": ").append(message);
        }
        for (IOperateInfo e : allErrorInfo) {
            sb.append("; ").append(e.getMessage());
        }
        return sb.toString();
    }
}
