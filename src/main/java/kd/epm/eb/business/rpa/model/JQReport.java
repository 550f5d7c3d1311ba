package kd.epm.eb.business.rpa.model;

import java.util.Map;

/**
 * 久其模板（一张报表）：名称与其各表（按表标识，小写）
 */
public class JQReport {
    private String name;
    private Map<String, JQTable> tables;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Map<String, JQTable> getTables() { return tables; }
    public void setTables(Map<String, JQTable> tables) { this.tables = tables; }
}
