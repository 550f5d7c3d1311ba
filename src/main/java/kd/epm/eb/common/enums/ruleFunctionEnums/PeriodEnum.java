package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 同比函数（YearValue）取数的期间：当期，或所在年度的首期、末期
 */
public enum PeriodEnum {
    CURRENT("current", new MultiLangEnumBridge("当期", "PeriodEnum_0", "epm-eb-common")),
    FIRST("first", new MultiLangEnumBridge("首期", "PeriodEnum_1", "epm-eb-common")),
    LAST("last", new MultiLangEnumBridge("末期", "PeriodEnum_2", "epm-eb-common"));

    private final String key;
    private final MultiLangEnumBridge name;

    PeriodEnum(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static PeriodEnum getEnumByKey(String key) {
        for (PeriodEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
