package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;

/**
 * 固定表数据区域的动态标题列：标题区域（起止位置为相对数据区域起点的 列偏移:行偏移）、取值维度、前后缀与拆分方式
 */
public class FixTemplateDynTitle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String titleStartPosition;
    private String titleEndPosition;
    private String titleRange;
    private String titlePrefix;
    private String titleDimension;
    private String titleSplitType;
    private int titleSplitCount;
    private String titleSuffix;

    public String getTitleStartPosition() {
        return titleStartPosition;
    }

    public void setTitleStartPosition(String titleStartPosition) {
        this.titleStartPosition = titleStartPosition;
    }

    public String getTitleEndPosition() {
        return titleEndPosition;
    }

    public void setTitleEndPosition(String titleEndPosition) {
        this.titleEndPosition = titleEndPosition;
    }

    public void setTitleRange(String titleRange) {
        this.titleRange = titleRange;
    }

    public String getTitlePrefix() {
        return titlePrefix;
    }

    public void setTitlePrefix(String titlePrefix) {
        this.titlePrefix = titlePrefix;
    }

    public String getTitleDimension() {
        return titleDimension;
    }

    public void setTitleDimension(String titleDimension) {
        this.titleDimension = titleDimension;
    }

    public String getTitleSplitType() {
        return titleSplitType;
    }

    public void setTitleSplitType(String titleSplitType) {
        this.titleSplitType = titleSplitType;
    }

    public int getTitleSplitCount() {
        return titleSplitCount;
    }

    public void setTitleSplitCount(int titleSplitCount) {
        this.titleSplitCount = titleSplitCount;
    }

    public String getTitleSuffix() {
        return titleSuffix;
    }

    public void setTitleSuffix(String titleSuffix) {
        this.titleSuffix = titleSuffix;
    }
}
