package kd.epm.eb.common.adjust.budgetform;

import java.io.Serializable;
import java.util.Date;

/**
 * 下达方案/任务：预算调整取数规则选用的一次下达（来源 id、类型、名称、组织视图、业务模型、期间、数据类型、版本、下达时间）
 */
public class AssignSchemaTaskDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String type;
    private String assignName;
    private Long orgViewId;
    private Long bizModelId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    private Date assignTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAssignName() {
        return assignName;
    }

    public void setAssignName(String assignName) {
        this.assignName = assignName;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Date getAssignTime() {
        return assignTime;
    }

    public void setAssignTime(Date assignTime) {
        this.assignTime = assignTime;
    }
}
