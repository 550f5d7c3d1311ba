package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 公共分录选择页面的参数与返回：标题、表头（列标识 -> 列名）、行数据、是否多选/必选、弹框尺寸及选中的行号
 */
public class DynamicEntryEntityPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageTitleString;
    private Boolean multiBoolean;
    private Boolean mustSelectBoolean;
    private Map<String, String> headerMap;
    private List<Map<String, String>> rowMapList;
    private StylePojo stylePojo;
    private List<Integer> outputSelectRowIndexIntegerList;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public Boolean getMultiBoolean() {
        return multiBoolean;
    }

    public void setMultiBoolean(Boolean multiBoolean) {
        this.multiBoolean = multiBoolean;
    }

    public Boolean getMustSelectBoolean() {
        return mustSelectBoolean;
    }

    public void setMustSelectBoolean(Boolean mustSelectBoolean) {
        this.mustSelectBoolean = mustSelectBoolean;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    public List<Map<String, String>> getRowMapList() {
        return rowMapList;
    }

    public void setRowMapList(List<Map<String, String>> rowMapList) {
        this.rowMapList = rowMapList;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public List<Integer> getOutputSelectRowIndexIntegerList() {
        return outputSelectRowIndexIntegerList;
    }

    public void setOutputSelectRowIndexIntegerList(List<Integer> outputSelectRowIndexIntegerList) {
        this.outputSelectRowIndexIntegerList = outputSelectRowIndexIntegerList;
    }
}
