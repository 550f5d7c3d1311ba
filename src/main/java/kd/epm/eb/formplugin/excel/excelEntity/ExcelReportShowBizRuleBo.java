package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Map;

/**
 * excel插件：计算出单元格的业务规则及单元格信息
 */
public class ExcelReportShowBizRuleBo {

    private long ruleId;
    private String ruleNumber;
    private long modelId;
    private long bizModelId;
    private long templateId;
    private String dataUnit;
    private Map<String, String> dimMembers;
    private String metricCellStyleInfo;

    public long getRuleId() { return ruleId; }
    public void setRuleId(long ruleId) { this.ruleId = ruleId; }
    public String getRuleNumber() { return ruleNumber; }
    public void setRuleNumber(String ruleNumber) { this.ruleNumber = ruleNumber; }
    public long getModelId() { return modelId; }
    public void setModelId(long modelId) { this.modelId = modelId; }
    public long getBizModelId() { return bizModelId; }
    public void setBizModelId(long bizModelId) { this.bizModelId = bizModelId; }
    public long getTemplateId() { return templateId; }
    public void setTemplateId(long templateId) { this.templateId = templateId; }
    public String getDataUnit() { return dataUnit; }
    public void setDataUnit(String dataUnit) { this.dataUnit = dataUnit; }
    public Map<String, String> getDimMembers() { return dimMembers; }
    public void setDimMembers(Map<String, String> dimMembers) { this.dimMembers = dimMembers; }
    public String getMetricCellStyleInfo() { return metricCellStyleInfo; }
    public void setMetricCellStyleInfo(String metricCellStyleInfo) { this.metricCellStyleInfo = metricCellStyleInfo; }
}
