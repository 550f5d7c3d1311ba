// Stand-in for the Cosmic platform's kd.bos.form.control.EntryGrid: the grid of an entry (its key is the entry's key).
// Keeps the selected and focus rows and its listeners; fires row clicks (fireRowClick) and hyperlinks. Shown (the form's
// data bound) and paged, it asks for the page's rows (onFetchPageData, 20 rows a page until set otherwise).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.HostLog;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private int pageRows = 20;
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The stand-in's grids bind no data of their own (the model holds the rows): the listener would hear nothing. */
    public void addDataBindListener(EntryGridBindDataListener listener) {
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public EntryState getEntryState() {
        EntryState state = new EntryState();
        // the model's current row of the entry (a row just added or clicked) is the grid's focus row
        IDataModel model = getModel();
        int current = model == null ? -1 : model.getEntryCurrentRowIndex(getEntryKey());
        int row = current >= 0 ? current : focusRow;
        // a focus row past the entry's rows (all of them deleted) is no row
        DynamicObjectCollection rows = model == null ? null : model.getEntryEntity(getEntryKey());
        state.put("row", rows != null && row >= rows.size() ? -1 : row);
        state.put("selrows", getSelectRows());
        return state;
    }

    public EntryData getEntryData() {
        IDataModel model = getModel();
        DynamicObjectCollection rows = model == null ? null : model.getEntryEntity(getEntryKey());
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** Selects the rows and moves the focus to {@code focusRow} (also the model's current row of the entry). */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        this.focusRow = focusRow;
        IDataModel model = getModel();
        if (model != null && focusRow >= 0) {
            model.setEntryCurrentRowIndex(getEntryKey(), focusRow);
        }
        HostLog.print("grid", key + " selected rows " + Arrays.toString(selectRows) + " focus " + focusRow);
    }

    /** Host "row:ENTRY=ROW": the user clicks the row (selection, then row click, then cell click). */
    public void fireRowClick(int row) {
        boolean changed = !(selectRows.length == 1 && selectRows[0] == row);
        selectRows(row);
        if (changed) {
            SelectRowsEvent evt = new SelectRowsEvent(this);
            for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
                l.selectRows(evt);
            }
        }
        entryRowClick(row);
        fireCellClick(row, null);
    }

    /** Host "cell:ENTRY[ROW].KEY" (and a row click, with no field): the cell click listeners hear the cell. */
    public void fireCellClick(int row, String fieldKey) {
        CellClickEvent cellEvt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(cellEvt);
        }
    }

    /** Fires every row-click listener for the row (what plug-ins call to simulate a click). */
    public void entryRowClick(int row) {
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** Host "link:ENTRY.FIELD=ROW": a hyperlink cell was clicked. */
    public void fireHyperLinkClick(String fieldName, int row) {
        selectRows(row);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        HostLog.print("grid", key + " column " + columnKey + " " + property + " = " + value);
    }

    public void setCellStyle(List<CellStyle> styles) {
        HostLog.print("grid", key + " cell styles set: " + (styles == null ? 0 : styles.size()));
    }

    public int getPageRow() {
        return pageRows;
    }

    public void setPageRows(int rows) {
        pageRows = rows;
        HostLog.print("grid", key + " rows per page " + rows);
        onFetchPageData(1, rows);
    }

    public void setPageIndex(int pageIndex) {
        HostLog.print("grid", key + " page " + pageIndex);
        onFetchPageData(pageIndex, pageRows);
    }

    /** The form's data is bound: the grid is shown with its first page. */
    public void bindData() {
        onFetchPageData(1, pageRows);
    }

    /** A page's rows (page from 1): a grid that pages its own rows fills the model's entry with them (true); by
     * default the grid shows the entry's rows as the model holds them (false). */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }
}
