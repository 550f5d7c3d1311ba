package kd.epm.eb.common.enums;

public enum ShowTypeEnum {
    NUMBER("1"),
    NAME("2"),
    NUMBER_NAME("3");

    private final String value;

    ShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The show type of a combo value; number and name together when the value is none of them. */
    public static ShowTypeEnum getShowTypeByValue(String value) {
        for (ShowTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return NUMBER_NAME;
    }
}
