// Stand-in for the Cosmic platform's kd.bos.mvc.list.ListView: an open list of an entity's rows. Its list control is
// the BillList "billlistap"; at binding the list plug-ins hear filterContainerInit and are registered on the list for
// setFilter, beforeCreateListColumns, beforeCreateListDataProvider, beforePackageData and packageData, then the list queries its rows.
// The filter panel offers the common filter columns its metadata declares (declareFilterColumn); a column's default value
// filters the first query, and a search with the panel (fireFilterSearch) fires filterContainerSearchClick and re-queries.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContext;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.HostLog;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {

    public static final String LIST_KEY = "billlistap";

    private final List<String> filterColumns = new ArrayList<>();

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

    /** A common filter column of the list's filter panel (its field name, e.g. "model.name"). */
    public void declareFilterColumn(String fieldName) {
        filterColumns.add(fieldName);
    }

    // The field a column filters: a reference's field ("model.name") filters the reference's id by the picked item.
    private static String filterField(String column) {
        int dot = column.indexOf('.');
        return dot > 0 ? column.substring(0, dot) + ".id" : column;
    }

    @Override
    protected void bindData() {
        FilterContainerInitArgs init = new FilterContainerInitArgs(this);
        for (String column : filterColumns) {
            init.getCommonFilterColumns().add(new CommonFilterColumn(column, new FilterContext(new ControlFilters())));
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(init);
        }
        BillList list = getBillList();
        List<QFilter> defaults = new ArrayList<>();
        for (FilterColumn c : init.getCommonFilterColumns()) {
            String value = c instanceof CommonFilterColumn ? ((CommonFilterColumn) c).getDefaultValue() : null;
            if (c instanceof CommonFilterColumn) {
                HostLog.print("list", "filter " + c.getFieldName() + " items " + ((CommonFilterColumn) c).getComboItems()
                        + " default " + value);
            }
            if (value != null && !value.isEmpty()) {
                defaults.add(new QFilter(filterField(c.getFieldName()), "=", value));
            }
        }
        list.setFilterPanelQFilters(defaults);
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

    // The Host's filter:COLUMN=VALUE: the user picks the value in a common filter column and clicks search; the
    // plug-ins hear filterContainerSearchClick, then the list is queried with the panel's filters.
    public void fireFilterSearch(String column, Object value) {
        String field = filterField(column);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(field, "=", value));
        Map<String, List<Object>> common = new HashMap<>();
        common.put("FieldName", new ArrayList<Object>(Collections.singletonList(field)));
        common.put("Value", new ArrayList<Object>(Collections.singletonList(value)));
        Map<String, Object> filterValues = new HashMap<>();
        filterValues.put("customfilter", new ArrayList<Object>(Collections.singletonList(common)));
        BillList list = getBillList();
        ListFilterParameter parameter = new ListFilterParameter(qFilters, null);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(list, null),
                parameter, filterValues, common);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerSearchClick(args);
        }
        list.setFilterPanelQFilters(parameter.getQFilters());
        list.refresh();
    }

    // The Host's link:KEY=ROW on a list: billListHyperLinkClick, then (unless cancelled) the list's hyperlink
    // listeners and the opening of the row's bill (beforeShowBill, then showForm).
    public void fireHyperLinkClick(String fieldName, int row) {
        BillList list = getBillList();
        list.focusRow(row);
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
