package kd.epm.eb.common.enums;

/**
 * 成员范围：index 为保存的范围值，number 为公式中的范围编码（如 Account.A001.Children）
 */
public enum RangeEnum {
    ONLY(new MultiLangEnumBridge("仅自身", "RangeEnum_0", "epm-eb-common"), 10, "Only"),
    DIRECTSUB_EXCLUDE(new MultiLangEnumBridge("直接下级（不含自身）", "RangeEnum_1", "epm-eb-common"), 20, "Children"),
    DIRECTSUB(new MultiLangEnumBridge("直接下级（含自身）", "RangeEnum_2", "epm-eb-common"), 30, "IChildren"),
    ALL_EXCLUDE(new MultiLangEnumBridge("所有下级（不含自身）", "RangeEnum_3", "epm-eb-common"), 40, "Descendants"),
    ALL(new MultiLangEnumBridge("所有下级（含自身）", "RangeEnum_4", "epm-eb-common"), 50, "IDescendants"),
    ALL_DETAIL(new MultiLangEnumBridge("所有明细（不含自身）", "RangeEnum_5", "epm-eb-common"), 60, "Base"),
    ALL_DETAIL_INCLUDE(new MultiLangEnumBridge("所有明细（含自身）", "RangeEnum_6", "epm-eb-common"), 70, "IBase");

    /** 范围值 50：成员及其所有下级 */
    public static final RangeEnum VALUE_50 = ALL;

    private final MultiLangEnumBridge name;
    private final int index;
    private final String number;

    RangeEnum(MultiLangEnumBridge name, int index, String number) {
        this.name = name;
        this.index = index;
        this.number = number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getIndex() {
        return index;
    }

    public int getValue() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public static RangeEnum getRangeByVal(int val) {
        for (RangeEnum e : values()) {
            if (e.index == val) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByName(String name) {
        if (name == null) {
            return null;
        }
        String text = name.trim();
        for (RangeEnum e : values()) {
            if (e.getName().equals(text)) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByNumber(String number) {
        for (RangeEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
