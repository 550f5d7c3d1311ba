// Stand-in for the Cosmic platform's kd.bos.mvc.list.ListView: an open list of an entity's rows. Its list control is
// the BillList "billlistap"; the list plug-ins are registered on it for setFilter, beforeCreateListColumns,
// beforeCreateListDataProvider, beforePackageData and packageData before the form opens; at binding they hear
// filterContainerInit, then the list queries its rows. The filter panel offers the common filter columns its metadata
// declares (declareFilterColumn); the columns' values (first their defaults) filter the list, and a search with the
// panel (fireFilterSearch) sets one column's value, fires filterContainerSearchClick and re-queries.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
    private final Map<String, Object> filterValues = new LinkedHashMap<>();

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
    public boolean open() {
        registerListPlugins();
        return super.open();
    }

    @Override
    public void renewPlugins() {
        super.renewPlugins();
        registerListPlugins();
    }

    private void registerListPlugins() {
        BillList list = getBillList();
        for (AbstractListPlugin p : listPlugins()) {
            list.addSetFilterListener(p);
            list.addCreateListColumnsListener(p::beforeCreateListColumns);
            list.addCreateListDataProviderListener(p::beforeCreateListDataProvider);
            list.addBeforePackageDataListener(p::beforePackageData);
            list.addPackageDataListener(p::packageData);
        }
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
        for (FilterColumn c : init.getCommonFilterColumns()) {
            String value = c instanceof CommonFilterColumn ? ((CommonFilterColumn) c).getDefaultValue() : null;
            if (c instanceof CommonFilterColumn) {
                HostLog.print("list", "filter " + c.getFieldName() + " items " + ((CommonFilterColumn) c).getComboItems()
                        + " default " + value);
            }
            if (value != null && !value.isEmpty()) {
                filterValues.put(filterField(c.getFieldName()), value);
            }
        }
        getBillList().setFilterPanelQFilters(panelFilters());
        getBillList().refresh();
    }

    private List<QFilter> panelFilters() {
        List<QFilter> qFilters = new ArrayList<>();
        for (Map.Entry<String, Object> e : filterValues.entrySet()) {
            qFilters.add(new QFilter(e.getKey(), "=", e.getValue()));
        }
        return qFilters;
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
        filterValues.put(field, value);
        List<Object> custom = new ArrayList<>();
        Map<String, List<Object>> current = null;
        for (Map.Entry<String, Object> e : filterValues.entrySet()) {
            Map<String, List<Object>> f = new HashMap<>();
            f.put("FieldName", new ArrayList<Object>(Collections.singletonList(e.getKey())));
            f.put("Value", new ArrayList<Object>(Collections.singletonList(e.getValue())));
            custom.add(f);
            current = e.getKey().equals(field) ? f : current;
        }
        Map<String, Object> values = new HashMap<>();
        values.put("customfilter", custom);
        BillList list = getBillList();
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(list, null),
                new ListFilterParameter(panelFilters(), null), values, current);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerSearchClick(args);
        }
        // the panel keeps the column values that the plug-ins left in the search
        filterValues.clear();
        for (Object o : custom) {
            @SuppressWarnings("unchecked")
            Map<String, List<Object>> f = (Map<String, List<Object>>) o;
            filterValues.put((String) f.get("FieldName").get(0), f.get("Value").get(0));
        }
        list.setFilterPanelQFilters(panelFilters());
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
