package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 范围 F7 中所选对象的类别：成员、属性值、变量；index 拼在对象 id 后（如 123!1）
 */
public enum RangeF7PropertyCataEnum {
    Member("1"),
    Property("2"),
    Var("3");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static RangeF7PropertyCataEnum ofIndex(String index) {
        for (RangeF7PropertyCataEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
