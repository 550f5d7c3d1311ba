package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 引入模板的定义：文件名、标题、说明、各列表头（键为列序号）及下拉列的选项（键为列序号）
 */
public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String templateName;
    private String sheetTitle;
    private String sheetNotes;
    private Map<String, Header> sheetHeaderMap = new LinkedHashMap<>(16);
    private Map<Integer, String[]> comboBoxList = new LinkedHashMap<>(4);

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }

    public void setComboBoxList(Map<Integer, String[]> comboBoxList) {
        this.comboBoxList = comboBoxList;
    }
}
