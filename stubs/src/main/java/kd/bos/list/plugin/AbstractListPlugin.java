// Stand-in for the Cosmic platform's kd.bos.list.plugin.AbstractListPlugin: the base of list plug-ins; the list view
// fires the list events at it (filter, columns, data provider, row packing, hyperlinks, opening a row's bill).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforePackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickListener;

public class AbstractListPlugin extends AbstractFormPlugin
        implements SetFilterListener, HyperLinkClickListener, TreeNodeClickListener, ListRowClickListener {

    // The platform's list gives every list plug-in the clicks of the list's toolbar (toolbarap).
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    public void chat(ChatEvent e) {
    }
}
