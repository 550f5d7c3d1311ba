/*
 * Carries the context of a report submission range between form pages as a serializable holder. It
 * holds the model, business model, entity view, scheme, task, period, version and data type ids,
 * plus the organisations and the per-organisation report sets the user chose. Callers fill it
 * through the seven-argument constructor or the setters. getSubmitEntityIds then uses the
 * submission type to decide which of the two selection fields lists the organisations to submit.
 */
package kd.epm.eb.formplugin.report.submission.vo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;

/**
 * @Description: 上报范围成员参数
 * 
 */
public class ReportSubmitRangeViewParam implements Serializable {

    /**
     * Fixed serialization id, so serialized instances stay readable only while this value is
     * unchanged.
     */
    private static final long serialVersionUID = 867387483070226431L;

    // 上报进入类型
    private ProcessTypeEnum reportSubmitEnterEnum = ProcessTypeEnum.REPORT;

    // 上报类型
    private ReportSubmitTypeEnum reportSubmitTypeEnum;

    // 模型Id
    private Long modelId;

    // 业务模型Id
    private Long bizModelId;

    // 实体视图Id
    private Long entityViewId;

    // 报表方案Id
    private Long schemeId;

    // 报表方案分配Id
    private Long schemeAssignId;

    // 任务单列表Id
    private Long taskListId;

    // 任务单Id列表
    private Set<Long> taskIds;

    // 角色
    private String role;

    // 期间Id
    private Long periodId;

    // 版本Id
    private Long versionId;

    // 数据类型Id
    private Long dataTypeId;

    // 选择的组织清单(树)，当前单据操作的组织清单
    private Set<Long> selectedOrgIds;

    // 选择的组织 - 上报的报表清单(选择模板)
    private Map<Long, Set<Long>> selectEntityReportProcessMap;

    /**
     * Leaves every field null except the entry type, which keeps its REPORT default; the rest are
     * filled through the setters.
     */
    public ReportSubmitRangeViewParam() {

    }

    /**
     * Sets the submission type and six context ids only. Scheme, task, role, organisation
     * selections and the report map stay null, and the entry type stays REPORT.
     */
    public ReportSubmitRangeViewParam(ReportSubmitTypeEnum reportSubmitTypeEnum, Long modelId, Long bizModelId, Long entityViewId, Long periodId,
        Long versionId, Long dataTypeId) {
        this.reportSubmitTypeEnum = reportSubmitTypeEnum;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.entityViewId = entityViewId;
        this.periodId = periodId;
        this.versionId = versionId;
        this.dataTypeId = dataTypeId;
    }

    public ProcessTypeEnum getReportSubmitEnterEnum() {
        return reportSubmitEnterEnum;
    }

    public void setReportSubmitEnterEnum(ProcessTypeEnum reportSubmitEnterEnum) {
        this.reportSubmitEnterEnum = reportSubmitEnterEnum;
    }

    public ReportSubmitTypeEnum getReportSubmitTypeEnum() {
        return reportSubmitTypeEnum;
    }

    public void setReportSubmitTypeEnum(ReportSubmitTypeEnum reportSubmitTypeEnum) {
        this.reportSubmitTypeEnum = reportSubmitTypeEnum;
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
        return this.schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getSchemeAssignId() {
        return this.schemeAssignId;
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

    /**
     * Returns the stored set itself, so changes the caller makes to it change this object's state.
     */
    public Set<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(Set<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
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

    public Set<Long> getSelectedOrgIds() {
        return selectedOrgIds;
    }

    public void setSelectedOrgIds(Set<Long> selectedOrgIds) {
        this.selectedOrgIds = selectedOrgIds;
    }

    public Map<Long, Set<Long>> getSelectEntityReportProcessMap() {
        return selectEntityReportProcessMap;
    }

    public void setSelectEntityReportProcessMap(Map<Long, Set<Long>> selectEntityReportProcessMap) {
        this.selectEntityReportProcessMap = selectEntityReportProcessMap;
    }

    /**
     * 根据上报类型，返回对应的上报组织列表
     */
    public Set<Long> getSubmitEntityIds() {
        // For batch report submission the organisations are the keys of the
        // organisation-to-reports map, so {101:[7,8], 102:[9]} yields {101,102}. Any other type,
        // including a null type, falls back to selectedOrgIds.
        if (this.reportSubmitTypeEnum == ReportSubmitTypeEnum.batch_report_commit) {
            // keySet is a view backed by the map, so later changes to the map show in the returned
            // set, and removing from the set removes map entries.
            return this.selectEntityReportProcessMap.keySet();
        }

        return this.selectedOrgIds;
    }
}
