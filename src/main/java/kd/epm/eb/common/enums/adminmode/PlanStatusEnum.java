package kd.epm.eb.common.enums.adminmode;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 运维部署方案的状态（eb_mnt_executeplan.status）
 */
public enum PlanStatusEnum {
    WAIT(new MultiLangEnumBridge("计划", "PlanStatusEnum_0", "epm-eb-common"), "0"),
    EXECUTING(new MultiLangEnumBridge("执行中", "PlanStatusEnum_1", "epm-eb-common"), "1"),
    END(new MultiLangEnumBridge("完成", "PlanStatusEnum_2", "epm-eb-common"), "2"),
    CANCEL(new MultiLangEnumBridge("已撤销", "PlanStatusEnum_3", "epm-eb-common"), "3");

    private final MultiLangEnumBridge title;
    private final String index;

    PlanStatusEnum(MultiLangEnumBridge title, String index) {
        this.title = title;
        this.index = index;
    }

    public String getTitle() {
        return title.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
