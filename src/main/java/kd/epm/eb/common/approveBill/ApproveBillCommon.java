package kd.epm.eb.common.approveBill;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 审批单提交的公共处理。
 */
public class ApproveBillCommon {

    private ApproveBillCommon() {
    }

    /** 在操作结果中记一条错误（pkValue 为出错的数据，可为空），结果置为失败 */
    public static void addErrIntoResult(Object pkValue, String message, OperationResult result) {
        result.addErrorInfo(new OperateErrorInfo("", message, pkValue));
        result.setSuccess(false);
    }
}
