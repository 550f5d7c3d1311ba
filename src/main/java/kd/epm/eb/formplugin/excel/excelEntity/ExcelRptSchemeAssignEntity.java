package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * excel插件：编报方案分配
 */
public class ExcelRptSchemeAssignEntity {

    private long modelId;
    private long id;
    private String name;
    private long schemeId;
    private String schemeNumber;
    private String schemeName;
    private long orgViewId;
    private String orgViewNumber;
    private String orgViewName;
    private long periodId;
    private String periodNumber;
    private String periodName;
    private long datatypeId;
    private String datatypeNumber;
    private String datatypeName;
    private long versionId;
    private String versionNumber;
    private String versionName;
    private long bizmodelId;
    private String bizmodelNumber;
    private String bizmodelName;
    private Date lastAssignTime;

    public long getModelId() { return modelId; }
    public void setModelId(long modelId) { this.modelId = modelId; }
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getSchemeId() { return schemeId; }
    public void setSchemeId(long schemeId) { this.schemeId = schemeId; }
    public String getSchemeNumber() { return schemeNumber; }
    public void setSchemeNumber(String schemeNumber) { this.schemeNumber = schemeNumber; }
    public String getSchemeName() { return schemeName; }
    public void setSchemeName(String schemeName) { this.schemeName = schemeName; }
    public long getOrgViewId() { return orgViewId; }
    public void setOrgViewId(long orgViewId) { this.orgViewId = orgViewId; }
    public String getOrgViewNumber() { return orgViewNumber; }
    public void setOrgViewNumber(String orgViewNumber) { this.orgViewNumber = orgViewNumber; }
    public String getOrgViewName() { return orgViewName; }
    public void setOrgViewName(String orgViewName) { this.orgViewName = orgViewName; }
    public long getPeriodId() { return periodId; }
    public void setPeriodId(long periodId) { this.periodId = periodId; }
    public String getPeriodNumber() { return periodNumber; }
    public void setPeriodNumber(String periodNumber) { this.periodNumber = periodNumber; }
    public String getPeriodName() { return periodName; }
    public void setPeriodName(String periodName) { this.periodName = periodName; }
    public long getDatatypeId() { return datatypeId; }
    public void setDatatypeId(long datatypeId) { this.datatypeId = datatypeId; }
    public String getDatatypeNumber() { return datatypeNumber; }
    public void setDatatypeNumber(String datatypeNumber) { this.datatypeNumber = datatypeNumber; }
    public String getDatatypeName() { return datatypeName; }
    public void setDatatypeName(String datatypeName) { this.datatypeName = datatypeName; }
    public long getVersionId() { return versionId; }
    public void setVersionId(long versionId) { this.versionId = versionId; }
    public String getVersionNumber() { return versionNumber; }
    public void setVersionNumber(String versionNumber) { this.versionNumber = versionNumber; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public long getBizmodelId() { return bizmodelId; }
    public void setBizmodelId(long bizmodelId) { this.bizmodelId = bizmodelId; }
    public String getBizmodelNumber() { return bizmodelNumber; }
    public void setBizmodelNumber(String bizmodelNumber) { this.bizmodelNumber = bizmodelNumber; }
    public String getBizmodelName() { return bizmodelName; }
    public void setBizmodelName(String bizmodelName) { this.bizmodelName = bizmodelName; }
    public Date getLastAssignTime() { return lastAssignTime; }
    public void setLastAssignTime(Date lastAssignTime) { this.lastAssignTime = lastAssignTime; }
}
