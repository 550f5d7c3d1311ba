package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 分析报告的变量类型：number 为模板关联变量时保存的类型，metadata 为变量实体（即被引用对象类型的实体）
 */
public enum VariableTypeEnum {
    Combination(new MultiLangEnumBridge("维度组合", "VariableTypeEnum_0", "epm-eb-common"), "Combination",
            MemberTypeEnum.DIMGROUP),
    Condition(new MultiLangEnumBridge("判断条件", "VariableTypeEnum_1", "epm-eb-common"), "Condition",
            MemberTypeEnum.CONDITION),
    Parameter(new MultiLangEnumBridge("环境参数", "VariableTypeEnum_2", "epm-eb-common"), "Parameter",
            MemberTypeEnum.DIMENSIONPARAM);

    private final MultiLangEnumBridge name;
    private final String number;
    private final MemberTypeEnum refMemberType;

    VariableTypeEnum(MultiLangEnumBridge name, String number, MemberTypeEnum refMemberType) {
        this.name = name;
        this.number = number;
        this.refMemberType = refMemberType;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public String getMetadata() {
        return refMemberType.getFormKey();
    }

    public MemberTypeEnum getRefMemberType() {
        return refMemberType;
    }

    public static VariableTypeEnum getVariableTypeByNumber(String number) {
        for (VariableTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
