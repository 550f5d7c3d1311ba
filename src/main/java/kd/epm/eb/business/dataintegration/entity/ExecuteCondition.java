package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * 一次执行的条件：体系、业务模型、要执行的方案、各维度的执行条件、是否删除旧数据、是否只写有权限的组织、是否输出
 */
public class ExecuteCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private Long actionId;
    private Set<Long> targetSchemeIds;
    private List<DataIntegrationQuery> filters;
    private boolean delOldData;
    private boolean filterEntityPerm;
    private boolean out;

    public Long getModelId() { return modelId; }
    public void setModelId(Long modelId) { this.modelId = modelId; }
    public Long getBizModelId() { return bizModelId; }
    public void setBizModelId(Long bizModelId) { this.bizModelId = bizModelId; }
    public Long getActionId() { return actionId; }
    public void setActionId(Long actionId) { this.actionId = actionId; }
    public Set<Long> getTargetSchemeIds() { return targetSchemeIds; }
    public void setTargetSchemeIds(Set<Long> targetSchemeIds) { this.targetSchemeIds = targetSchemeIds; }
    public List<DataIntegrationQuery> getFilters() { return filters; }
    public void setFilters(List<DataIntegrationQuery> filters) { this.filters = filters; }
    public boolean isDelOldData() { return delOldData; }
    public void setDelOldData(boolean delOldData) { this.delOldData = delOldData; }
    public boolean isFilterEntityPerm() { return filterEntityPerm; }
    public void setFilterEntityPerm(boolean filterEntityPerm) { this.filterEntityPerm = filterEntityPerm; }
    public boolean isOut() { return out; }
    public void setOut(boolean out) { this.out = out; }
}
