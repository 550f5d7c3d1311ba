package kd.epm.eb.common.applybill;

/**
 * 申报单上维度成员的显示方式（值为显示设置的下拉项值）
 */
public enum MemberShowType {
    NAME("0"),
    NUMBER("1"),
    NAME_NUMBER("2"),
    SIMPNAME("3"),
    SIMPNAME_NUMBER("4");

    private final String value;

    MemberShowType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
