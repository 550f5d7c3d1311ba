package kd.epm.eb.common.enums;

/**
 * 属性值的成员范围：index 为保存的范围值。
 */
public enum PropRangeEnum {
    PROP_DETAIL(new MultiLangEnumBridge("属性值的所有明细成员", "PropRangeEnum_0", "epm-eb-common"), 60);

    private final MultiLangEnumBridge name;
    private final int index;

    PropRangeEnum(MultiLangEnumBridge name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getIndex() {
        return index;
    }

    public static PropRangeEnum getRangeByName(String name) {
        if (name == null) {
            return null;
        }
        for (PropRangeEnum e : values()) {
            if (e.getName().equals(name.trim())) {
                return e;
            }
        }
        return null;
    }

    public static PropRangeEnum getRangeByVal(int val) {
        for (PropRangeEnum e : values()) {
            if (e.index == val) {
                return e;
            }
        }
        return null;
    }
}
