package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 判断条件的一行：[左括号] 左值（维度组合） 比较符 右值（维度组合或固定值） [右括号] 连接符
 */
public class Condition implements Serializable {

    private static final long serialVersionUID = 1L;

    private int leftB;
    private int rightB;
    private Long leftVal;
    private Long rightVal;
    private String compareSign;
    private String rightValueType;
    private BigDecimal rightNumVal;
    private String connectSign;

    /** 左括号数：1 有，0 无 */
    public void setLeftB(int leftB) {
        this.leftB = leftB;
    }

    public void setRightB(int rightB) {
        this.rightB = rightB;
    }

    public boolean isHasLeftBracket() {
        return leftB > 0;
    }

    public boolean isHasRightBracket() {
        return rightB > 0;
    }

    public Long getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(Long leftVal) {
        this.leftVal = leftVal;
    }

    public Long getRightVal() {
        return rightVal;
    }

    public void setRightVal(Long rightVal) {
        this.rightVal = rightVal;
    }

    public String getCompareSign() {
        return compareSign;
    }

    public void setCompareSign(String compareSign) {
        this.compareSign = compareSign;
    }

    public String getRightValueType() {
        return rightValueType;
    }

    public void setRightValueType(String rightValueType) {
        this.rightValueType = rightValueType;
    }

    public BigDecimal getRightNumVal() {
        return rightNumVal;
    }

    public void setRightNumVal(BigDecimal rightNumVal) {
        this.rightNumVal = rightNumVal;
    }

    public String getConnectSign() {
        return connectSign;
    }

    public void setConnectSign(String connectSign) {
        this.connectSign = connectSign;
    }
}
