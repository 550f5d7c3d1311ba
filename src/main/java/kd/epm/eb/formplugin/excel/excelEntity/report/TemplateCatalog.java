package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.List;

/**
 * excel插件：报表模板目录及其下的报表、子目录
 */
public class TemplateCatalog {

    private long id;
    private String name;
    private String number;
    private String longNumber;
    private int desq;
    private long parentId;
    private List<ExcelReportList> templates;
    private List<TemplateCatalog> childerns;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public int getDesq() { return desq; }
    public void setDesq(int desq) { this.desq = desq; }
    public long getParentId() { return parentId; }
    public void setParentId(long parentId) { this.parentId = parentId; }
    public List<ExcelReportList> getTemplates() { return templates; }
    public void setTemplates(List<ExcelReportList> templates) { this.templates = templates; }
    public List<TemplateCatalog> getChilderns() { return childerns; }
    public void setChilderns(List<TemplateCatalog> childerns) { this.childerns = childerns; }
}
