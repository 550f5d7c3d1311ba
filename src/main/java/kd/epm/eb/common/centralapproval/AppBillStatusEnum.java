package kd.epm.eb.common.centralapproval;

/**
 * 集中审批单（eb_centralappbill）的单据状态 billstatus
 */
public enum AppBillStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已提交（审批中） */
    SUBMIT("D"),
    /** 审批不通过 */
    AUDITFAIL("E"),
    /** 已审核 */
    AUDIT("F");

    private final String number;

    AppBillStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static AppBillStatusEnum getByNumber(String number) {
        for (AppBillStatusEnum status : values()) {
            if (status.number.equals(number)) {
                return status;
            }
        }
        return SAVE;
    }
}
