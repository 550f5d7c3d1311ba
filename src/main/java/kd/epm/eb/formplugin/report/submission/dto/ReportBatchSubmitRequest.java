/*
 * Serializable carrier that groups everything one batch report submission needs. It names the
 * model, business model, organization view, scheme and assignment or sub-task, period, version and
 * data type, and lists the organizations to submit, the report processes per id, and the two
 * remark maps. Defaults are entry REPORT, submit type batch_org_commit, and empty, non-null
 * collections, so callers can add through getters at once. Setters replace a collection by
 * reference and accept null.
 */
package kd.epm.eb.formplugin.report.submission.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;

/** 批量上报时使用
 */
public class ReportBatchSubmitRequest implements Serializable {

    /**
     * Fixed so the serialized form stays readable across builds; changing it makes earlier
     * serialized requests fail to deserialize.
     */
    private static final long serialVersionUID = -760239243420821122L;

    /** 填报入口编码，默认从报表处进入
     */
    private ProcessTypeEnum processTypeEnum = ProcessTypeEnum.REPORT;

    /** 模型
     */
    private Long modelId;

    /** 业务模型id
     */
    private Long bizModelId;

    /** 组织视图
     */
    private Long entityViewId;


    /** 报表方案
     */
    private Long schemeId;

    /** 分录id
     */
    private Long schemeAssignId;

    /** 子任务id
     */
    private Long taskListId;
    /** 会计期间
     */
    private Long periodId;

    /** 版本
     */
    private Long versionId;

    /** 数据类型
     */
    private Long dataTypeId;

    /** 提交类型
     */
    private ReportSubmitTypeEnum reportSubmitTypeEnum = ReportSubmitTypeEnum.batch_org_commit;

    /** 需要提交的组织
     */
    private Set<Long> submitEntityIds = new HashSet<>(16);

    /** 批量上报的报表实体映射
     */
    private Map<Long, List<ReportProcess>> batchReportEntityRptMap = new HashMap<>(16);

    /** 批量上报主表描述备注
     */
    private Map<Long, String> entityDescMap = new HashMap<>(16);

    /** 批量上报子表描述备注
     */
    private Map<Long, String> rptApproveDescMap = new HashMap<>(16);

    /** 扩展参数
     */
    private Map<String, Object> extendParamMap = new HashMap<>(16);



    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }


    public ReportSubmitTypeEnum getReportSubmitTypeEnum() {
        return reportSubmitTypeEnum;
    }

    public void setReportSubmitTypeEnum(ReportSubmitTypeEnum reportSubmitTypeEnum) {
        this.reportSubmitTypeEnum = reportSubmitTypeEnum;
    }

    /**
     * Returns the live map, so entries added through it change this request directly.
     */
    public Map<Long, List<ReportProcess>> getBatchReportEntityRptMap() {
        return batchReportEntityRptMap;
    }

    /**
     * Replaces the default map by reference; passing null makes later getter calls return null.
     */
    public void setBatchReportEntityRptMap(Map<Long, List<ReportProcess>> batchReportEntityRptMap) {
        this.batchReportEntityRptMap = batchReportEntityRptMap;
    }

    public Map<Long, String> getEntityDescMap() {
        return entityDescMap;
    }

    /**
     * Replaces the default remark map by reference; null is stored as given.
     */
    public void setEntityDescMap(Map<Long, String> entityDescMap) {
        this.entityDescMap = entityDescMap;
    }

    public Map<Long, String> getRptApproveDescMap() {
        return rptApproveDescMap;
    }

    /**
     * Replaces the default remark map by reference; null is stored as given.
     */
    public void setRptApproveDescMap(Map<Long, String> rptApproveDescMap) {
        this.rptApproveDescMap = rptApproveDescMap;
    }

    public Map<String, Object> getExtendParamMap() {
        return extendParamMap;
    }

    /**
     * Replaces the default extension map by reference; null is stored as given.
     */
    public void setExtendParamMap(Map<String, Object> extendParamMap) {
        this.extendParamMap = extendParamMap;
    }

    /**
     * Returns the live set, not a copy, so callers can add organizations in place.
     */
    public Set<Long> getSubmitEntityIds() {
        return submitEntityIds;
    }

    /**
     * Replaces the default set by reference; passing null makes later getter calls return null.
     */
    public void setSubmitEntityIds(Set<Long> submitEntityIds) {
        this.submitEntityIds = submitEntityIds;
    }
}
