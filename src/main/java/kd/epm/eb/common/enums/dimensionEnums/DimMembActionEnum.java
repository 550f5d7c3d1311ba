package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度成员界面的操作，及触发它的按钮 key
 */
public enum DimMembActionEnum {
    /** 新增下级成员 */
    ADDCHILD("btn_addmember");

    private final String key;

    DimMembActionEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
