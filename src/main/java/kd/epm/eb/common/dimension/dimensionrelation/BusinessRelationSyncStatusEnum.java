package kd.epm.eb.common.dimension.dimensionrelation;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务模型的维度关系同步到多维库的状态（eb_businessmodel.relationstatus）
 */
public enum BusinessRelationSyncStatusEnum {
    NOT_SYNC("0"),
    SYNCING("1"),
    SYNCED("2"),
    FAILED("3");

    private final String number;

    BusinessRelationSyncStatusEnum(String number) {
        this.number = number;
    }

    public String getName() {
        switch (this) {
            case NOT_SYNC:
                return ResManager.loadKDString("未同步", "BusinessRelationSyncStatusEnum_0", "epm-eb-common");
            case SYNCING:
                return ResManager.loadKDString("同步中", "BusinessRelationSyncStatusEnum_1", "epm-eb-common");
            case SYNCED:
                return ResManager.loadKDString("已同步", "BusinessRelationSyncStatusEnum_2", "epm-eb-common");
            default:
                return ResManager.loadKDString("同步失败", "BusinessRelationSyncStatusEnum_3", "epm-eb-common");
        }
    }

    /** 状态编码的名称，不认识的编码为空 */
    public static String getNameByNumber(String number) {
        for (BusinessRelationSyncStatusEnum status : values()) {
            if (status.number.equals(number)) {
                return status.getName();
            }
        }
        return "";
    }
}
