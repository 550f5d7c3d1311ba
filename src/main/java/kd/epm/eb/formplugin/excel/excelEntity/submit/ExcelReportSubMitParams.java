package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.util.List;

/**
 * excel报表提交、审批的请求参数：按钮（操作）与所选报表
 */
public class ExcelReportSubMitParams {

    private String btnName;
    private List<kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList> excelReportLists;

    public String getBtnName() { return btnName; }
    public void setBtnName(String btnName) { this.btnName = btnName; }
    public List<kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList> getExcelReportLists() { return excelReportLists; }
    public void setExcelReportLists(List<kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList> excelReportLists) { this.excelReportLists = excelReportLists; }
}
