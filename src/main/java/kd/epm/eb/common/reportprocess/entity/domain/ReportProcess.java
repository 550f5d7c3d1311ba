package kd.epm.eb.common.reportprocess.entity.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * 报表流程（eb_reportprocess）：一张报表模板在一个组织、期间、数据类型、版本下的编制状态。
 * 相等性由体系、模板、组织、期间、数据类型、版本决定。
 */
public class ReportProcess implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long modelId;
    private Long templateId;
    private Long entityId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    private String status;
    private Long approveBillId;
    private Long submitEntity;
    private String submitUserName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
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

    /** BgTaskStateEnum 的编码 */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    /** 提交组织 id */
    public Long getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(Long submitEntity) {
        this.submitEntity = submitEntity;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    public void setSubmitUserName(String submitUserName) {
        this.submitUserName = submitUserName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReportProcess)) {
            return false;
        }
        ReportProcess that = (ReportProcess) o;
        return Objects.equals(modelId, that.modelId) && Objects.equals(templateId, that.templateId)
                && Objects.equals(entityId, that.entityId) && Objects.equals(periodId, that.periodId)
                && Objects.equals(dataTypeId, that.dataTypeId) && Objects.equals(versionId, that.versionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelId, templateId, entityId, periodId, dataTypeId, versionId);
    }

    @Override
    public String toString() {
        return "ReportProcess{id=" + id + ", template=" + templateId + ", entity=" + entityId + ", status=" + status + "}";
    }
}
