package kd.epm.eb.common.adjust.budgetform;

/**
 * 查询下达方案/任务的条件：体系；all 为 false 时只查当前用户下达的
 */
public class SchemaTaskReq {

    private Long modelId;
    private boolean all;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }
}
