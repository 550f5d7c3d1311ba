package kd.epm.eb.common.enums;

/**
 * 编制流程的来源类型：index 为保存值，number 为类型编码（与枚举名一致）
 */
public enum ProcessTypeEnum {
    REPORT("1", "REPORT"),
    TASK("2", "TASK"),
    RULE("3", "RULE"),
    EXAMINE("4", "EXAMINE");

    private final String index;
    private final String number;

    ProcessTypeEnum(String index, String number) {
        this.index = index;
        this.number = number;
    }

    public String getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }
}
