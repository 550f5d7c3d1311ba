package kd.epm.eb.business.rpa.entity;

import java.util.Date;

/**
 * RPA 集成方案的考察对象（eb_rpa_entity_ref）：组织与企业代码、名称、报表类型
 */
public class RpaEntityRef {
    private Long id;
    private Long model;
    private Long modifier;
    private Date modifyTime;
    private String corpName;
    private String corpNumber;
    private String reportType;
    private Long entityId;
    private Long rpaInteId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getModel() { return model; }
    public void setModel(Long model) { this.model = model; }
    public Long getModifier() { return modifier; }
    public void setModifier(Long modifier) { this.modifier = modifier; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
    public String getCorpName() { return corpName; }
    public void setCorpName(String corpName) { this.corpName = corpName; }
    public String getCorpNumber() { return corpNumber; }
    public void setCorpNumber(String corpNumber) { this.corpNumber = corpNumber; }
    public String getReportType() { return reportType; }
    public void setReportType(String reportType) { this.reportType = reportType; }
    public Long getEntityId() { return entityId; }
    public void setEntityId(Long entityId) { this.entityId = entityId; }
    public Long getRpaInteId() { return rpaInteId; }
    public void setRpaInteId(Long rpaInteId) { this.rpaInteId = rpaInteId; }
}
