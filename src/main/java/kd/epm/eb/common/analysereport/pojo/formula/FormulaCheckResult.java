package kd.epm.eb.common.analysereport.pojo.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式的校验结果：是否通过、不通过的原因、公式引用的维度组合
 */
public class FormulaCheckResult {

    private boolean success = true;
    private String errMessage;
    private final List<Long> relateDimGroups = new ArrayList<>(8);

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    public List<Long> getRelateDimGroups() {
        return relateDimGroups;
    }
}
