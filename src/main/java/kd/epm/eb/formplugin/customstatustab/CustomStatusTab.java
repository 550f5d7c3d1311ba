/*
 * Serializable value object for one tab of a status-tab custom control: its id, display name,
 * status label and background colour, close-button flag and icon settings. Status name and colour
 * start as "" and "blue", the same defaults that the tab checks fill in, and identity rests on the
 * tab id alone.
 */
package kd.epm.eb.formplugin.customstatustab;

import java.io.Serializable;
import java.util.Objects;

import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.StringUtils;

public class CustomStatusTab implements Serializable {

    /**
     * tab页签Id
     */
    private String tabId;
    /**
     * tab页签名称
     */
    private String tabName;
    /**
     * tab业务状态名称
     */
    private String tabStatusName = "";
    /**
     * tab业务状态显示背景色，默认blue
     */
    private String tabStatusBackColor = "blue";

    /**
     * 是否显示关闭按钮，默认false
     */
    private boolean isShowClose = false;


    /**
     * 页签项icon样式
     */
    private String iconClass;
    /**
     * 页签项icon颜色
     */
    private String iconColor;

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        // An empty or null name is ignored, so the previous name stays; otherwise the name is
        // passed through CommonUtils.filterSpecialCharacter with "-" as its second argument before
        // being stored.
        if (StringUtils.isNotEmpty(tabName)) {
            this.tabName = CommonUtils.filterSpecialCharacter(tabName, "-");
        }
    }

    public String getTabStatusName() {
        return tabStatusName;
    }

    public void setTabStatusName(String tabStatusName) {
        this.tabStatusName = tabStatusName;
    }

    public String getTabStatusBackColor() {
        return tabStatusBackColor;
    }

    public void setTabStatusBackColor(String tabStatusBackColor) {
        this.tabStatusBackColor = tabStatusBackColor;
    }

    public boolean isShowClose() {
        return isShowClose;
    }

    public void setShowClose(boolean showClose) {
        isShowClose = showClose;
    }

    public String getIconClass() {
        return iconClass;
    }

    public void setIconClass(String iconClass) {
        this.iconClass = iconClass;
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomStatusTab that = (CustomStatusTab) o;
        // Only tabId is compared, so two tabs with the same id but different names are equal and
        // collapse into one element of a Set.
        return Objects.equals(tabId, that.tabId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tabId);
    }

    @Override
    public String toString() {
        // Icon class and icon colour are left out of this text.
        return "CustomStatusTab{" +
                "tabId='" + tabId + '\'' +
                ", tabName='" + tabName + '\'' +
                ", tabStatusName='" + tabStatusName + '\'' +
                ", tabStatusBackColor='" + tabStatusBackColor + '\'' +
                ", isShowClose=" + isShowClose +
                '}';
    }
}
