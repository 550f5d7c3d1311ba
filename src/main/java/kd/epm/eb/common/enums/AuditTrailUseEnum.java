package kd.epm.eb.common.enums;

/**
 * 审计线索成员的用途（epm_audittrialmembertree.use）
 */
public enum AuditTrailUseEnum {
    /** 审批调整分解 */
    DECOMPOSE("2"),
    /** 自动抵销 */
    AUTO_OFFSET("3");

    private final String code;

    AuditTrailUseEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
