// Stand-in for the Cosmic platform's kd.bos.mvc.list.ListView: an open list of an entity's rows. Its list control is
// the BillList "billlistap"; at binding the list plug-ins hear filterContainerInit and are registered on the list for
// setFilter, beforeCreateListColumns, beforeCreateListDataProvider, beforePackageData and packageData, then the list queries its rows.
package kd.bos.mvc.list;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    public static final String LIST_KEY = "billlistap";

    public ListView(ListShowParameter parameter) {
        super(parameter);
        declareControl(LIST_KEY, "BillList");
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    public BillList getBillList() {
        return getControl(LIST_KEY);
    }

    @Override
    protected void bindData() {
        FilterContainerInitArgs init = new FilterContainerInitArgs(this);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(init);
        }
        BillList list = getBillList();
        for (AbstractListPlugin p : listPlugins()) {
            list.addSetFilterListener(p);
            list.addCreateListColumnsListener(p::beforeCreateListColumns);
            list.addCreateListDataProviderListener(p::beforeCreateListDataProvider);
            list.addBeforePackageDataListener(p::beforePackageData);
            list.addPackageDataListener(p::packageData);
        }
        list.refresh();
    }

    private java.util.List<AbstractListPlugin> listPlugins() {
        java.util.List<AbstractListPlugin> list = new java.util.ArrayList<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getBillList().getSelectedRows();
    }

    // The Host's link:KEY=ROW on a list: billListHyperLinkClick, then (unless cancelled) the list's hyperlink
    // listeners and the opening of the row's bill (beforeShowBill, then showForm).
    public void fireHyperLinkClick(String fieldName, int row) {
        BillList list = getBillList();
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, row));
        for (AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        if (args.isCancel()) {
            return;
        }
        list.fireHyperLinkClick(fieldName, row);
        ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
        if (row < 0 || row >= rows.size()) {
            return;
        }
        ListSelectedRow selected = rows.get(row);
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(selected.getPrimaryKeyValue());
        bill.setStatus(OperationStatus.EDIT);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent before = new BeforeShowBillFormEvent(list, bill);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeShowBill(before);
        }
        if (!before.isCancel()) {
            showForm(bill);
        }
    }
}
