package kd.epm.eb.spread.fix;

import java.io.Serializable;

/**
 * 粘贴到固定表浮动区域的一个单元格：粘贴的成员名称在浮动维度中找不到时，由用户决定处理方式
 * （deal：1 新增成员并填充，2 选择已有成员，3 不处理），结果带回报表。
 */
public class FloatPasteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单元格位置，如 B3 */
    private String position;
    private String pasteValue;
    private String checkResult;
    private int deal;
    /** 浮动维度，视图，新增成员的上级，单元格所在数据区域的标识（区域起始单元格） */
    private String dimNumber;
    private Long viewId;
    private String parentNumber;
    private String areaIndex;
    /** 选择或新增的成员 */
    private Long selectedId;
    private String number;
    private String name;

    public FloatPasteInfo(String position, String pasteValue, String checkResult, int deal, String dimNumber,
                          Long viewId, String parentNumber, String areaIndex) {
        this.position = position;
        this.pasteValue = pasteValue;
        this.checkResult = checkResult;
        this.deal = deal;
        this.dimNumber = dimNumber;
        this.viewId = viewId;
        this.parentNumber = parentNumber;
        this.areaIndex = areaIndex;
    }

    public String getPosition() {
        return position;
    }

    public String getPasteValue() {
        return pasteValue;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public int getDeal() {
        return deal;
    }

    public void setDeal(int deal) {
        this.deal = deal;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public String getAreaIndex() {
        return areaIndex;
    }

    public Long getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(Long selectedId) {
        this.selectedId = selectedId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
