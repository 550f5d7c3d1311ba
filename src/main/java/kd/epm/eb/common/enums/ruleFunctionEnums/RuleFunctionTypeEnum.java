package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 规则函数的分类
 */
public enum RuleFunctionTypeEnum {
    Common("common", new MultiLangEnumBridge("常用函数", "RuleFunctionTypeEnum_0", "epm-eb-common")),
    Relation("relation", new MultiLangEnumBridge("关系函数", "RuleFunctionTypeEnum_1", "epm-eb-common")),
    Business("business", new MultiLangEnumBridge("业务函数", "RuleFunctionTypeEnum_2", "epm-eb-common"));

    private final String key;
    private final MultiLangEnumBridge name;

    RuleFunctionTypeEnum(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name.loadKDString();
    }
}
