package kd.epm.eb.common.enums;

/**
 * 调整单的单据类型（billtype）：调整
 */
public enum EbAdjBillTypeEnum {
    adjust("1");

    private final String number;

    EbAdjBillTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
