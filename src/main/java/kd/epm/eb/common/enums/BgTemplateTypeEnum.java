package kd.epm.eb.common.enums;

/**
 * 预算报表模板的类型（eb_templateentity.templatetype）：固定表、动态表
 */
public enum BgTemplateTypeEnum {
    EBFIX("1"), DYNAMIC("2");

    private final String number;

    BgTemplateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
