package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 审批单提交的维度范围：体系、组织视图、组织、期间、数据类型、版本及报表模板
 */
public class ApproveBillSubMitDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long viewId;
    private Long orgId;
    private Long yearPeriodId;
    private Long dataTypeId;
    private Long versionId;
    private Set<Long> tempIds = new HashSet<>(16);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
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

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }
}
