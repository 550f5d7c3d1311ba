package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 公告的用途（purpose）
 */
public enum PurposeTypeEnum {
    OPERATION(new MultiLangEnumBridge("运维公告", "PurposeTypeEnum_0", "epm-eb-common"), "1");

    private final MultiLangEnumBridge desc;
    private final String value;

    PurposeTypeEnum(MultiLangEnumBridge desc, String value) {
        this.desc = desc;
        this.value = value;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    public String getValue() {
        return value;
    }
}
