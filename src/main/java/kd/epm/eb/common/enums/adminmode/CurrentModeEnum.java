package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 体系当前模式（epm_model.currentmode）
 */
public enum CurrentModeEnum {
    /** 未设置模式：按编制模式处理 */
    EMPTYMODE(new MultiLangEnumBridge("编制模式", "CurrentModeEnum_0", "epm-eb-common"), " "),
    NORMAL(new MultiLangEnumBridge("编制模式", "CurrentModeEnum_0", "epm-eb-common"), "0"),
    ADMIN(new MultiLangEnumBridge("管理员模式", "CurrentModeEnum_1", "epm-eb-common"), "1");

    private final MultiLangEnumBridge desc;
    private final String index;

    CurrentModeEnum(MultiLangEnumBridge desc, String index) {
        this.desc = desc;
        this.index = index;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
