package kd.epm.eb.common.enums.adminmode;

/**
 * 定时公告的提前提醒（remind）：开始时间前多久发出通知
 */
public enum RemindEnum {
    NONE("0", 0L),
    TEN_MINUTES("1", 10 * 60 * 1000L),
    THIRTY_MINUTES("2", 30 * 60 * 1000L),
    ONE_HOUR("3", 60 * 60 * 1000L),
    ONE_DAY("4", 24 * 60 * 60 * 1000L);

    private final String index;
    private final long millis;

    RemindEnum(String index, long millis) {
        this.index = index;
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }

    /** 未设置或未知的提醒按不提前 */
    public static RemindEnum getRemindEnumByIndex(String index) {
        for (RemindEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return NONE;
    }
}
