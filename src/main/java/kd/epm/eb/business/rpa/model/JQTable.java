package kd.epm.eb.business.rpa.model;

import java.util.List;
import java.util.Map;

/**
 * 久其模板的一张表：表代码、字段、是否浮动表，及导出时填入的固定数据（字段 → 值）与浮动行
 */
public class JQTable {
    private String code;
    private List<String> fields;
    private boolean isFloat;
    private Map<String, Object> fixDataMap;
    private List<Map<String, Object>> floatDataList;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public List<String> getFields() { return fields; }
    public void setFields(List<String> fields) { this.fields = fields; }
    public boolean isFloat() { return isFloat; }
    public void setFloat(boolean isFloat) { this.isFloat = isFloat; }
    public Map<String, Object> getFixDataMap() { return fixDataMap; }
    public void setFixDataMap(Map<String, Object> fixDataMap) { this.fixDataMap = fixDataMap; }
    public List<Map<String, Object>> getFloatDataList() { return floatDataList; }
    public void setFloatDataList(List<Map<String, Object>> floatDataList) { this.floatDataList = floatDataList; }
}
