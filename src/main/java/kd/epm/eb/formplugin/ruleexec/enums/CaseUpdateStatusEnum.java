package kd.epm.eb.formplugin.ruleexec.enums;

/**
 * 规则执行方案（eb_ruleexeccase）关联规则的生成状态（字段 updatestatus）
 */
public enum CaseUpdateStatusEnum {
    /** 未生成：方案的规则为选中时的规则 */
    NONE("0"),
    /** 生成中 */
    UPDATE_ING("1"),
    /** 已生成 */
    UPDATE_END("2"),
    /** 生成失败 */
    UPDATE_FAIL("3");

    private final String code;

    CaseUpdateStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** 按状态码取，没有时为 NONE */
    public static CaseUpdateStatusEnum getStatusByCode(String code) {
        for (CaseUpdateStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return NONE;
    }
}
