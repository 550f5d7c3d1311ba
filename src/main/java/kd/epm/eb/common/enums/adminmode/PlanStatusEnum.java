package kd.epm.eb.common.enums.adminmode;

/**
 * 运维部署方案的状态（eb_mnt_executeplan.status）
 */
public enum PlanStatusEnum {
    EXECUTING("1");

    private final String index;

    PlanStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
