package kd.epm.eb.common.permission.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 维度成员权限项：每项占权限值（permval）的一个二进制位，boxKey 为界面上对应的复选框
 */
public enum DimMembPermType {
    READ(new MultiLangEnumBridge("读", "DimMembPermType_0", "epm-eb-common"), (byte) 1, "read"),
    WRITE(new MultiLangEnumBridge("写", "DimMembPermType_1", "epm-eb-common"), (byte) 2, "write"),
    GIVE(new MultiLangEnumBridge("授权", "DimMembPermType_2", "epm-eb-common"), (byte) 4, "give"),
    MANAGER(new MultiLangEnumBridge("管理", "DimMembPermType_3", "epm-eb-common"), (byte) 8, "manage"),
    DATAPERMEXTENDS(new MultiLangEnumBridge("包含下级", "DimMembPermType_4", "epm-eb-common"), (byte) 16, "include");

    private final MultiLangEnumBridge name;
    private final byte divNum;
    private final String boxKey;

    DimMembPermType(MultiLangEnumBridge name, byte divNum, String boxKey) {
        this.name = name;
        this.divNum = divNum;
        this.boxKey = boxKey;
    }

    public String getName() {
        return name.loadKDString();
    }

    public byte getDivNum() {
        return divNum;
    }

    public String getBoxKey() {
        return boxKey;
    }

    /** 权限值中是否含本权限项 */
    public boolean hasPerm(byte permVal) {
        return (permVal & divNum) == divNum;
    }
}
