package kd.epm.eb.formplugin.customstatustab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 状态Tab页签控件的信息：页签项及当前选中的页签（页面缓存中按JSON保存）
 */
public class CustomStatusTabAp implements Serializable {

    private List<CustomStatusTab> customStatusTabs = new ArrayList<>();

    /**
     * 当前选中（焦点）的页签id
     */
    private String focusTabId;

    public List<CustomStatusTab> getCustomStatusTabs() {
        return customStatusTabs;
    }

    public void setCustomStatusTabs(List<CustomStatusTab> customStatusTabs) {
        this.customStatusTabs = customStatusTabs == null ? new ArrayList<>() : new ArrayList<>(customStatusTabs);
    }

    public String getFocusTabId() {
        return focusTabId;
    }

    public void setFocusTabId(String focusTabId) {
        this.focusTabId = focusTabId;
    }

    public CustomStatusTab getStatusTabByTabId(String tabId) {
        for (CustomStatusTab tab : customStatusTabs) {
            if (tab.getTabId() != null && tab.getTabId().equals(tabId)) {
                return tab;
            }
        }
        return null;
    }
}
