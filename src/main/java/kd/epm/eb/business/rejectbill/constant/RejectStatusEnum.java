package kd.epm.eb.business.rejectbill.constant;

/**
 * 退回记录（eb_rejectlog）的状态 rejectstatus
 */
public enum RejectStatusEnum {
    /** 已退回，处理中 */
    reject("1"),
    /** 退回单已处理完成 */
    finish("2");

    private final String code;

    RejectStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
