package kd.epm.eb.common.enums.memberQuote;

/**
 * 被引用对象的类型：type 为引用记录中保存的类型值，formKey 为对象所在的实体
 */
public enum MemberTypeEnum {
    /** 维度成员（成员树实体随维度而定） */
    MEMBER(1, null),
    /** 变量 */
    VARIABLE(2, "eb_periodvariable"),
    /** 自定义属性值 */
    ATTRIBUTEVALUE(3, "eb_custompropertyvalue"),
    /** 维度视图 */
    VIEW(4, "eb_dimensionview"),
    /** 维度组合 */
    DIMGROUP(5, "eb_dimcombinationentity"),
    /** 环境参数 */
    DIMENSIONPARAM(6, "eb_dimensionparameter"),
    /** 判断条件 */
    CONDITION(7, "eb_conditionentity"),
    /** 业务模型 */
    BUSINESS_MODEL(8, "eb_businessmodel");

    private final int type;
    private final String formKey;

    MemberTypeEnum(int type, String formKey) {
        this.type = type;
        this.formKey = formKey;
    }

    public int getType() {
        return type;
    }

    public String getFormKey() {
        return formKey;
    }

    public static MemberTypeEnum getEnumByFormKey(String formKey) {
        if (formKey == null) {
            return null;
        }
        for (MemberTypeEnum e : values()) {
            if (formKey.equals(e.formKey)) {
                return e;
            }
        }
        return null;
    }
}
