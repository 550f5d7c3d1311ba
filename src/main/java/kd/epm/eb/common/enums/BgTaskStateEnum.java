package kd.epm.eb.common.enums;

/**
 * 编制任务（报表流程 eb_reportprocess.status）的状态
 */
public enum BgTaskStateEnum {
    UNSTARTED(new MultiLangEnumBridge("未开始", "BgTaskStateEnum_0", "epm-eb-common"), "0"),
    UNPREPARED(new MultiLangEnumBridge("未编制", "BgTaskStateEnum_1", "epm-eb-common"), "1"),
    TEMPSAVE(new MultiLangEnumBridge("编制中", "BgTaskStateEnum_2", "epm-eb-common"), "2"),
    INCOMPLETE(new MultiLangEnumBridge("已打回", "BgTaskStateEnum_3", "epm-eb-common"), "3"),
    UNDERWAY(new MultiLangEnumBridge("审批中", "BgTaskStateEnum_4", "epm-eb-common"), "5"),
    COMPLETED(new MultiLangEnumBridge("已完成", "BgTaskStateEnum_5", "epm-eb-common"), "9");

    private final MultiLangEnumBridge name;
    private final String number;

    BgTaskStateEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }
}
