package kd.epm.eb.formplugin.ruleexec.enums;

import kd.bos.dataentity.resource.ResManager;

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

    public String getName() {
        switch (this) {
            case UPDATE_ING:
                return ResManager.loadKDString("生成中", "CaseUpdateStatusEnum_1", "epm-eb-formplugin");
            case UPDATE_END:
                return ResManager.loadKDString("已生成", "CaseUpdateStatusEnum_2", "epm-eb-formplugin");
            case UPDATE_FAIL:
                return ResManager.loadKDString("生成失败", "CaseUpdateStatusEnum_3", "epm-eb-formplugin");
            default:
                return ResManager.loadKDString("未生成", "CaseUpdateStatusEnum_0", "epm-eb-formplugin");
        }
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
