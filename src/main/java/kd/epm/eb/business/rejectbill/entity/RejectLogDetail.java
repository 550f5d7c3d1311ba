package kd.epm.eb.business.rejectbill.entity;

/**
 * 退回记录的一行明细：退回单上这一行调整前、后的数据（JSON 数组，其中的对象为列标识 -> 值），是否改动
 */
public class RejectLogDetail {

    private final String isUpdate;
    private final String oldDataJson;
    private final String newDataJson;

    public RejectLogDetail(String isUpdate, String oldDataJson, String newDataJson) {
        this.isUpdate = isUpdate;
        this.oldDataJson = oldDataJson;
        this.newDataJson = newDataJson;
    }

    public String getIsUpdate() {
        return isUpdate;
    }

    public String getOldDataJson() {
        return oldDataJson;
    }

    public String getNewDataJson() {
        return newDataJson;
    }
}
