package kd.epm.eb.formplugin.customstatustab;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/** A form that places the status tab control "statustab", as the product's forms do. */
public class StatusTabFormPlugin extends AbstractFormPlugin implements ICustomStatusTabAp {

    private static CustomStatusTab tab(String id, String name, String status) {
        CustomStatusTab tab = new CustomStatusTab();
        tab.setTabId(id);
        tab.setTabName(name);
        tab.setTabStatusName(status);
        return tab;
    }

    @Override
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
        CustomStatusTabAp ap = new CustomStatusTabAp();
        ap.setCustomStatusTabs(Arrays.asList(tab("t1", "Plan", "Draft"), tab("t2", "Budget", null)));
        ap.setFocusTabId("t1");
        return Collections.singletonMap("statustab", ap);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initStatusTabAp();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        statusTabCustomEvent(e);
    }

    @Override
    public void statusTabSelected(String cusControlKey, String statusTabId) {
        getView().showTipNotification(getCustomStatusTabItemInfo(cusControlKey, getCurSelStatusTabId(cusControlKey)).getTabName());
    }

    @Override
    public void statusTabAddNewClick(String cusControlKey) {
        addStatusTabs(cusControlKey, tab("t2", "Again", "New"), "t2");
    }
}
