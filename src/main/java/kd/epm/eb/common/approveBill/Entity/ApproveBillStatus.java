package kd.epm.eb.common.approveBill.Entity;

/**
 * 审批单（eb_approvebill）的单据状态 billstatus
 */
public enum ApproveBillStatus {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String number;

    ApproveBillStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
