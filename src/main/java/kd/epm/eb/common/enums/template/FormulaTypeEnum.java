package kd.epm.eb.common.enums.template;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板公式的类型：普通公式，或按组织页面维展开的公式
 */
public enum FormulaTypeEnum {
    /** 普通公式 */
    NORMAL("0"),
    /** 按组织页面维展开 */
    ENTITY_PAGEVIEW("1");

    private final String number;

    FormulaTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getDesc() {
        if (this == ENTITY_PAGEVIEW) {
            return ResManager.loadKDString("按组织页面维展开", "FormulaTypeEnum_1", "epm-eb-common");
        }
        return ResManager.loadKDString("普通公式", "FormulaTypeEnum_0", "epm-eb-common");
    }
}
