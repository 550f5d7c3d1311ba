package kd.epm.eb.common.enums;

/**
 * 调整单的单据状态（billstatus）：审批通过、废弃的单据不再刷新预算数与余额
 */
public enum AdjustBillStateEnum {
    PASS("C"),
    DISCARD("D");

    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
