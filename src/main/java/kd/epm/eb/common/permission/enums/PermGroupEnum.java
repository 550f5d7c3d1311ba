package kd.epm.eb.common.permission.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 维度成员权限记录的分组：数据权限（读、写、授权）与管理权限；value 为记录中保存的值
 */
public enum PermGroupEnum {
    DATA(new MultiLangEnumBridge("数据权限", "PermGroupEnum_0", "epm-eb-common"), "1"),
    MANAGER(new MultiLangEnumBridge("管理权限", "PermGroupEnum_1", "epm-eb-common"), "2");

    private final MultiLangEnumBridge name;
    private final String value;

    PermGroupEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public static PermGroupEnum getByValue(String value) {
        for (PermGroupEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
