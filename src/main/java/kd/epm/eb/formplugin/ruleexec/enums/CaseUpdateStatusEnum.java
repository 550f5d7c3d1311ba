package kd.epm.eb.formplugin.ruleexec.enums;

/**
 * 规则执行方案（eb_ruleexeccase）关联规则的生成状态（字段 updatestatus）
 */
public enum CaseUpdateStatusEnum {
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
}
