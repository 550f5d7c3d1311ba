package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * excel插件：编报方案（任务）
 */
public class ExcelRptSchemeEntity {

    private long modelId;
    private long id;
    private String number;
    private String name;
    private Date modifyTime;
    private long orgviewId;
    private long bizRangeId;
    private int taskReport;

    public long getModelId() { return modelId; }
    public void setModelId(long modelId) { this.modelId = modelId; }
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
    public long getOrgviewId() { return orgviewId; }
    public void setOrgviewId(long orgviewId) { this.orgviewId = orgviewId; }
    public long getBizRangeId() { return bizRangeId; }
    public void setBizRangeId(long bizRangeId) { this.bizRangeId = bizRangeId; }
    public int getTaskReport() { return taskReport; }
    public void setTaskReport(int taskReport) { this.taskReport = taskReport; }
}
