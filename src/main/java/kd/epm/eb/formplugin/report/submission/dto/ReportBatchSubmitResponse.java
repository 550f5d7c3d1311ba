/*
 * Serializable outcome of a batch submission. It collects approve bill ids, an overall status,
 * success, warning and error messages, and two lists of check reports. The messages are kept in
 * hash sets, so the same text is stored once and insertion order is lost. The status starts at
 * SUCCESS, and none of the add methods changes it, so callers must set it to match the messages
 * they add.
 */
package kd.epm.eb.formplugin.report.submission.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;

import org.apache.commons.collections4.CollectionUtils;

public class ReportBatchSubmitResponse implements Serializable {

    private static final long serialVersionUID = 1264638313683560617L;

    public static enum SubmitStatusEnum {
        SUCCESS,
        WARN,
        ERROR
    }

    private Set<Long> approveBillIds = new HashSet<>(16);
    /**
     * Stays SUCCESS unless setStatus is called; adding errors or warnings does not update it.
     */
    private ReportSubmitResponse.SubmitStatusEnum status = ReportSubmitResponse.SubmitStatusEnum.SUCCESS;
    /**
     * 成功信息列表
     */
    private Set<String> successInfoList = new HashSet<>(16);
    /**
     * 错误信息列表
     */
    private Set<String> errorInfoList = new HashSet<>(16);
    /**
     * 警告信息列表
     */
    private Set<String> warningInfoList = new HashSet<>(16);
    /**校验结果
     */
    private List<ExamineCheckReport> examineCheckReports = new ArrayList<>(16);

    private List<ExamineCheckReport> metricNotNullCheckReports = new ArrayList<>(16);

    public ReportSubmitResponse.SubmitStatusEnum getStatus() {
        return status;
    }

    public void setStatus(ReportSubmitResponse.SubmitStatusEnum status) {
        this.status = status;
    }

    public Set<Long> getApproveBillIds() {
        return approveBillIds;
    }

    public void setApproveBillIds(Set<Long> approveBillIds) {
        this.approveBillIds = approveBillIds;
    }

    public Set<String> getErrorInfoList() {
        return errorInfoList;
    }

    /**
     * Adding a text already present does nothing, because the target is a HashSet.
     */
    public void addErrorInfo(String errorInfo) {
        this.errorInfoList.add(errorInfo);
    }

    public Set<String> getWarningInfoList() {
        return warningInfoList;
    }

    public void addWarningInfo(String warningInfo) {
        this.warningInfoList.add(warningInfo);
    }

    public Set<String> getSuccessInfoList() {
        return successInfoList;
    }

    public void addSuccessInfo(String successInfo) {
        this.successInfoList.add(successInfo);
    }

    public List<ExamineCheckReport> getExamineCheckReports() {
        return examineCheckReports;
    }

    public void setExamineCheckReports(List<ExamineCheckReport> examineCheckReports) {
        this.examineCheckReports = examineCheckReports;
    }

    /**
     * Replaces the set by reference; a null set makes the add methods throw.
     */
    public void setSuccessInfoList(Set<String> successInfoList) {
        this.successInfoList = successInfoList;
    }

    public void setErrorInfoList(Set<String> errorInfoList) {
        this.errorInfoList = errorInfoList;
    }

    public void setWarningInfoList(Set<String> warningInfoList) {
        this.warningInfoList = warningInfoList;
    }

    /**
     * Uses commons-collections4, so true only when the set is non-null and holds at least one
     * message; a null set from the setter gives false.
     */
    public boolean hasErrorInfo() {
        return CollectionUtils.isNotEmpty(this.errorInfoList);
    }

    public List<ExamineCheckReport> getMetricNotNullCheckReports() {
        return metricNotNullCheckReports;
    }

    /**
     * Kept apart from examineCheckReports; the setter replaces the list by reference.
     */
    public void setMetricNotNullCheckReports(List<ExamineCheckReport> metricNotNullCheckReports) {
        this.metricNotNullCheckReports = metricNotNullCheckReports;
    }
}
