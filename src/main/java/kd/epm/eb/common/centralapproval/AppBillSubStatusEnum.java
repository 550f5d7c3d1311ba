package kd.epm.eb.common.centralapproval;

/**
 * 集中审批单（eb_centralappbill）拆出分解单后的子状态 substatus
 */
public enum AppBillSubStatusEnum {
    /** 分解单未审批 */
    NO_APPROVE("0");

    private final String number;

    AppBillSubStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
