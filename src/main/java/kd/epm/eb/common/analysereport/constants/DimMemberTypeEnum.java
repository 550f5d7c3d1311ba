package kd.epm.eb.common.analysereport.constants;

/**
 * 维度组合中一个维度的成员类型：成员、参数（执行分析时给出）或函数
 */
public enum DimMemberTypeEnum {
    MEMBER("1"),
    PARAM("2"),
    FUNCTION("3");

    private final String index;

    DimMemberTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static DimMemberTypeEnum getDimMemberTypeEnumByIndex(String index) {
        for (DimMemberTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
