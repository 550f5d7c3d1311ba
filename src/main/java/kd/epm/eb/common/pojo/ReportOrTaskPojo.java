package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 数据所在的报表或任务：体系、业务模型、类型（ProcessTypeEnum 的名称），报表时为方案、期间、版本、数据类型，任务时为任务列表
 */
public class ReportOrTaskPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private Long businessModelIdLong;
    private String typeString;
    private Long taskListIdLong;
    private Long rptSchemaIdLong;
    private Long budgetPeriodIdLong;
    private Long versionIdLong;
    private Long dataTypeIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public Long getTaskListIdLong() {
        return taskListIdLong;
    }

    public void setTaskListIdLong(Long taskListIdLong) {
        this.taskListIdLong = taskListIdLong;
    }

    public Long getRptSchemaIdLong() {
        return rptSchemaIdLong;
    }

    public void setRptSchemaIdLong(Long rptSchemaIdLong) {
        this.rptSchemaIdLong = rptSchemaIdLong;
    }

    public Long getBudgetPeriodIdLong() {
        return budgetPeriodIdLong;
    }

    public void setBudgetPeriodIdLong(Long budgetPeriodIdLong) {
        this.budgetPeriodIdLong = budgetPeriodIdLong;
    }

    public Long getVersionIdLong() {
        return versionIdLong;
    }

    public void setVersionIdLong(Long versionIdLong) {
        this.versionIdLong = versionIdLong;
    }

    public Long getDataTypeIdLong() {
        return dataTypeIdLong;
    }

    public void setDataTypeIdLong(Long dataTypeIdLong) {
        this.dataTypeIdLong = dataTypeIdLong;
    }
}
