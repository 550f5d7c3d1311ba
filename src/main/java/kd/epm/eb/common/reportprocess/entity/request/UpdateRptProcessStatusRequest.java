package kd.epm.eb.common.reportprocess.entity.request;

import java.io.Serializable;
import java.util.Set;

import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * 更新报表流程状态的请求：一个组织在期间、数据类型、版本下一批模板的报表改为指定状态并关联审批单。
 * 报表流程按组织成员 id 记录，组织视图（entityViewId）不影响更新的范围。
 */
public class UpdateRptProcessStatusRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Set<Long> templateIds;
    private final Long entityId;
    private final Long periodId;
    private final Long dataTypeId;
    private final Long versionId;
    private final Long approveBillId;
    private final BgTaskStateEnum status;

    public UpdateRptProcessStatusRequest(Long modelId, Long entityViewId, Set<Long> templateIds, Long entityId,
                                         Long periodId, Long dataTypeId, Long versionId, Long approveBillId,
                                         BgTaskStateEnum status) {
        this.modelId = modelId;
        this.templateIds = templateIds;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.approveBillId = approveBillId;
        this.status = status;
    }

    public Long getModelId() {
        return modelId;
    }

    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public BgTaskStateEnum getStatus() {
        return status;
    }
}
