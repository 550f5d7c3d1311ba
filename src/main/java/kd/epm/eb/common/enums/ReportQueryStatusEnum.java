package kd.epm.eb.common.enums;

/**
 * 报表查询页的状态页签：页签标签的 key 与报表流程状态（eb_reportprocess.status，同 BgTaskStateEnum）；ALL 为全部
 */
public enum ReportQueryStatusEnum {
    ALL("lab_all", "all"),
    UNPREPARED("lab_unprepared", BgTaskStateEnum.UNPREPARED.getNumber()),
    TEMPSAVE("lab_tempsave", BgTaskStateEnum.TEMPSAVE.getNumber()),
    INCOMPLETE("lab_incomplete", BgTaskStateEnum.INCOMPLETE.getNumber()),
    UNDERWAY("lab_underway", BgTaskStateEnum.UNDERWAY.getNumber()),
    COMPLETED("lab_completed", BgTaskStateEnum.COMPLETED.getNumber());

    private final String key;
    private final String number;

    ReportQueryStatusEnum(String key, String number) {
        this.key = key;
        this.number = number;
    }

    public String getKey() {
        return key;
    }

    public String getNumber() {
        return number;
    }

    public static ReportQueryStatusEnum getEnumByKey(String key) {
        for (ReportQueryStatusEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
