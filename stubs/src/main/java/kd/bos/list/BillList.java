// Stand-in for the Cosmic platform's kd.bos.list.BillList: the grid of a list form. refresh() runs the list's query
// (filters from the show parameter and setFilter, SetFilterEvent, columns, data provider, package data) and keeps the
// rows (a row per entry row when its columns come from an entry, see ListDataProvider); it keeps the focus and selected
// rows (those a data provider selects while it loads, else the rows selected before) and fires row clicks
// (fireRowClick), hyperlinks (fireHyperLinkClick), select all (fireSelectAll) and clearing (fireClearSelection).
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforePackageDataListener;
import kd.bos.form.control.events.ClearSelectionListener;
import kd.bos.form.control.events.ListRowSelectAllListener;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.PagerClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforePackageDataEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.host.HostLog;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.events.QueryExceedMaxCountListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private String billFormId;
    private final List<QFilter> ownFilters = new ArrayList<>();
    private final List<QFilter> filterPanelFilters = new ArrayList<>();
    private String orderBy;
    private boolean clearSelection;
    private final ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private int[] selectedRows = new int[0];
    private int focusRow = -1;

    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageListeners = new ArrayList<>();
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<ListRowSelectAllListener> selectAllListeners = new ArrayList<>();
    private final List<ClearSelectionListener> clearSelectionListeners = new ArrayList<>();

    private static <T> void addOnce(List<T> list, T listener) {
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void addSetFilterListener(SetFilterListener l) {
        addOnce(setFilterListeners, l);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener l) {
        addOnce(columnsListeners, l);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
        addOnce(providerListeners, l);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener l) {
        addOnce(beforePackageListeners, l);
    }

    public void addPackageDataListener(PackageDataListener l) {
        addOnce(packageListeners, l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        addOnce(hyperClickListeners, l);
    }

    public void addListRowClickListener(ListRowClickListener l) {
        addOnce(rowClickListeners, l);
    }

    // The Host has no step for a double click, paging or a too-big query: the listeners of these would hear nothing.
    public void addListRowDoubleClickListener(ListRowClickListener l) {
    }

    public void addListRowSelectAllListeners(ListRowSelectAllListener l) {
        addOnce(selectAllListeners, l);
    }

    public void addClearSelectionListener(ClearSelectionListener l) {
        addOnce(clearSelectionListeners, l);
    }

    public void addPagerClickListener(PagerClickListener l) {
    }

    public void addQueryExceedMaxCountListener(QueryExceedMaxCountListener l) {
    }

    public String getBillFormId() {
        if (billFormId != null) {
            return billFormId;
        }
        return view instanceof ListView ? ((ListView) view).getBillFormId() : null;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    /** The list's own filter, used with the show parameter's at every refresh. */
    public void setFilter(QFilter filter) {
        ownFilters.clear();
        if (filter != null) {
            ownFilters.add(filter);
        }
    }

    /** The list's own filter and order, used at every refresh. */
    public void setFilterParameter(FilterParameter parameter) {
        ownFilters.clear();
        ownFilters.addAll(parameter.getQFilters());
        this.orderBy = parameter.getOrderBy();
    }

    /** The filters of the list's filter panel (its default values, then the user's last search). */
    public void setFilterPanelQFilters(List<QFilter> filters) {
        filterPanelFilters.clear();
        filterPanelFilters.addAll(filters);
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Whether the next refresh drops the selection (else the selected ids stay selected). */
    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    /** The stand-in has no data permission rules: nothing is filtered out for the user. */
    public List<QFilter> getDataPermQFilters() {
        return new ArrayList<>();
    }

    public void refreshData() {
        refresh();
    }

    /** Runs the list's query in the platform's order and keeps the rows. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        String order = orderBy;
        FormShowParameter fsp = view == null ? null : view.getFormShowParameter();
        if (fsp instanceof ListShowParameter) {
            ListFilterParameter lfp = ((ListShowParameter) fsp).getListFilterParameter();
            filters.addAll(lfp.getQFilters());
            if (order == null) {
                order = lfp.getOrderBy();
            }
        }
        filters.addAll(ownFilters);
        filters.addAll(filterPanelFilters);
        SetFilterEvent setFilter = new SetFilterEvent(this, filters, order);
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(setFilter);
        }
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(this);
        for (CreateListColumnsListener l : new ArrayList<>(columnsListeners)) {
            l.createListColumns(columns);
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            l.createListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new ListDataProvider();
        provider.setEntityName(getBillFormId());
        List<QFilter> all = new ArrayList<>(setFilter.getQFilters());
        all.addAll(setFilter.getCustomQFilters());
        if (setFilter.getMainOrgQFilter() != null) {
            all.add(setFilter.getMainOrgQFilter());
        }
        provider.setQFilters(all);
        provider.setOrderBy(setFilter.getOrderBy());
        List<Object> selectedIds = new ArrayList<>();
        if (!clearSelection) {
            for (ListSelectedRow r : getSelectedRows()) {
                selectedIds.add(Arrays.asList(r.getPrimaryKeyValue(), r.getEntryPrimaryKeyValue()));
            }
        }
        // a data provider may select rows of the new data while it loads: that selection stays
        int[] selectedBefore = selectedRows;
        DynamicObjectCollection data = provider.getData(0, -1);
        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(this);
        for (BeforePackageDataListener l : new ArrayList<>(beforePackageListeners)) {
            l.beforePackageData(beforePackage);
        }
        rows.clear();
        String entry = ListDataProvider.listEntry(getBillFormId());
        for (DynamicObject row : data) {
            PackageDataEvent pe = new PackageDataEvent(this, row);
            for (PackageDataListener l : new ArrayList<>(packageListeners)) {
                l.packageData(pe);
            }
            rows.add(toSelectedRow(row, entry));
        }
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow r = rows.get(i);
            if (selectedIds.contains(Arrays.asList(r.getPrimaryKeyValue(), r.getEntryPrimaryKeyValue()))) {
                keep.add(i);
            }
        }
        if (selectedRows == selectedBefore) {
            selectedRows = new int[keep.size()];
            for (int i = 0; i < selectedRows.length; i++) {
                selectedRows[i] = keep.get(i);
            }
        }
        if (focusRow >= rows.size() || clearSelection) {
            focusRow = -1;
        }
        HostLog.print("list", getBillFormId() + " " + rows.size() + " rows");
    }

    private static ListSelectedRow toSelectedRow(DynamicObject row, String entry) {
        ListSelectedRow r = new ListSelectedRow(row.getPkValue());
        if (entry != null) {
            r.setEntryPrimaryKeyValue(row.get(entry + ".id"));
        }
        if (row.containsProperty("number")) {
            r.setNumber(row.getString("number"));
        }
        if (row.containsProperty("name")) {
            r.setName(row.getString("name"));
        }
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            r.getDataMap().put(e.getKey(), e.getValue());
        }
        return r;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(rows);
        return copy;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int i : selectedRows) {
            if (i >= 0 && i < rows.size()) {
                selected.add(rows.get(i));
            }
        }
        return selected;
    }

    public Object getFocusRowPkId() {
        return focusRow >= 0 && focusRow < rows.size() ? rows.get(focusRow).getPrimaryKeyValue() : null;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** Selects the row; {@code focus} also moves the focus to it. */
    public void selectRows(int row, boolean focus) {
        selectRows(new int[] {row}, focus ? row : focusRow);
    }

    public void selectRows(int[] rowIndexes) {
        selectRows(rowIndexes, rowIndexes == null || rowIndexes.length == 0 ? focusRow : rowIndexes[0]);
    }

    public void selectRows(int[] rowIndexes, int focus) {
        selectedRows = rowIndexes == null ? new int[0] : rowIndexes.clone();
        focusRow = focus;
        HostLog.print("list", key + " selected rows " + Arrays.toString(selectedRows) + " focus " + focusRow);
    }

    public void clearSelection() {
        selectedRows = new int[0];
        HostLog.print("list", key + " selection cleared");
    }

    /** Host "selectall:KEY": the user selects all rows of the list, then the select-all listeners. */
    public void fireSelectAll() {
        int[] all = new int[rows.size()];
        Arrays.setAll(all, i -> i);
        selectRows(all);
        for (ListRowSelectAllListener l : new ArrayList<>(selectAllListeners)) {
            l.listRowSelectAll(new ListRowSelectAllEvent(this));
        }
    }

    /** Host "clearselection:KEY": the user clears the list's selection, then the clear-selection listeners. */
    public void fireClearSelection() {
        clearSelection();
        for (ClearSelectionListener l : new ArrayList<>(clearSelectionListeners)) {
            l.clearSelection(new EventObject(this));
        }
    }

    /** Fires every row-click listener for the row, which gets the focus (what plug-ins call to simulate a click). */
    public void entryRowClick(int row) {
        focusRow = row;
        ListSelectedRow selected = row >= 0 && row < rows.size() ? rows.get(row) : null;
        ListRowClickEvent evt = new ListRowClickEvent(this, row, selected);
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(evt);
        }
    }

    /** Host "row:billlistap=ROW": the user clicks the row: it is selected and focused, then the click listeners. */
    public void fireRowClick(int row) {
        selectRows(row);
        entryRowClick(row);
    }

    /** A click in the row (a hyperlink cell) moves the focus to it, before the click's events. */
    public void focusRow(int row) {
        focusRow = row;
    }

    /** A hyperlink cell of the row was clicked (the view fires billListHyperLinkClick first). */
    public void fireHyperLinkClick(String fieldName, int row) {
        focusRow = row;
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
