package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;

/**
 * 表格的一个单元格：位置、值、附带的信息（维度、成员编码、名称等）与合并信息
 */
public class ECell extends StyleCell {

    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    private Object value;
    private final Map<String, Object> userObject = new LinkedHashMap<>(8);
    private ESpanInfo spanInfo;

    public ECell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    void moveTo(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public ESpanInfo getSpanInfo() {
        return spanInfo;
    }

    public void setSpanInfo(ESpanInfo spanInfo) {
        this.spanInfo = spanInfo;
    }

    /** 发给前端的内容：行 r、列 c、值 v、缩进 ti */
    public Map<String, Object> toClient() {
        Map<String, Object> map = new LinkedHashMap<>(4);
        map.put("r", row);
        map.put("c", col);
        map.put("v", value);
        map.put("ti", getTextIndent());
        return map;
    }
}
