// Stand-in for the Cosmic platform's kd.bos.entity.datamodel.AbstractFormDataModel: the data model of an open form,
// with no fixed schema. Header values live in the data entity (a DynamicObject of the form's entity), entry rows in
// its DynamicObjectCollections by entry key. setValue(key, value) sets a header field unless only an entry's rows
// have that field (then its current row); with a row, the field's entry is one whose rows have the field, else (when
// no header field has that name) the entry last used. With no schema, a field first set without a row while an entry
// row is current is kept in the header until it is set with a row: then it is known as that entry's field, and the
// values set before move to the rows that were current. Every row of an entry has every field of the entry (a text
// '' until set and when set to null, a number 0, false). setValue fires beforePropertyChanged /
// propertyChanged (not between beginInit and endInit, and not when the value stays the same), row changes fire
// afterAddRow / afterDeleteRow / afterMoveEntryUp|Down; each change is printed ("value", "rows").
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.HostLog;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.store.RowFilter;

public abstract class AbstractFormDataModel implements IDataModel {

    private final String entityId;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;
    private int initLevel;
    // Header fields first set without a row while an entry row was current: per field, each {entry, row, value}.
    private final Map<String, List<Object[]>> unsure = new HashMap<>();
    // Fields declared as an entry's: field -> entry.
    private final Map<String, String> entryFields = new HashMap<>();

    protected AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
        createNewData();
    }

    // Sends an event to the plug-ins of the form (none by default).
    protected void firePlugins(Consumer<IFormPlugin> event) {
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(EntityStore.type(entityId));
        currentRows.clear();
        unsure.clear();
    }

    // Replaces the data entity (a plug-in's createNewData, or a stored row loaded by a bill form).
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        unsure.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntity.getDataEntityType() instanceof MainEntityType
                ? (MainEntityType) dataEntity.getDataEntityType() : EntityStore.type(entityId);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = dataEntity.getDataEntityType().getProperties().get(key);
        String entry = p == null ? entryOf(key) : null;
        return entry == null ? p : getEntryEntity(entry).getDynamicObjectType().getProperties().get(key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryFields.get(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    // A field declared as an entry's (the Host's control:ENTRY.KEY=Class): getValue(KEY) reads the entry's current row.
    public void declareEntryField(String entry, String key) {
        entryFields.put(key, entry);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = dataEntity.getDataEntityType().getProperties().get(key) == null ? entryHaving(key) : null;
        if (entry != null) {
            setEntryValue(entry, key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        int row = lastEntry == null ? -1 : getEntryCurrentRowIndex(lastEntry);
        if (row >= 0 && (unsure.containsKey(key) || dataEntity.getDataEntityType().getProperties().get(key) == null)) {
            unsure.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(new Object[] {lastEntry, getEntryEntity(lastEntry).get(row), value});
        }
        change(key, dataEntity, -1, key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = row >= 0 && unsure.containsKey(key) && entryHaving(key) == null ? settle(key) : entryOf(key);
        if (entry == null) {
            change(key, dataEntity, -1, key, value);
        } else {
            setEntryValue(entry, key, value, row);
        }
    }

    // Sets a field of an entry row (the Host's set:ENTRY[ROW].KEY=VALUE).
    public void setEntryValue(String entry, String key, Object value, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row + " (" + rows.size() + " rows)");
        }
        lastEntry = entry;
        boolean known = rows.getDynamicObjectType().getProperties().get(key) != null;
        change(entry + "[" + row + "]." + key, rows.get(row), row, key, value);
        if (!known) {
            fillDefaults(rows, key);
        }
    }

    // A field kept in the header (see the class comment) becomes its entry's: its values move to the rows they were
    // set for. Returns the entry.
    private String settle(String key) {
        List<Object[]> aimed = unsure.remove(key);
        dataEntity.values().remove(key);
        dataEntity.getDataEntityType().getProperties().remove(dataEntity.getDataEntityType().getProperties().get(key));
        String entry = (String) aimed.get(0)[0];
        for (Object[] a : aimed) {
            ((DynamicObject) a[1]).set(key, a[2]);
        }
        fillDefaults(getEntryEntity(entry), key);
        return entry;
    }

    private void change(String label, DynamicObject target, int row, String key, Object value) {
        IDataEntityProperty field = target.getDataEntityType().getProperties().get(key);
        if (value == null && field != null && field.getPropertyType() == String.class) {
            value = "";
        }
        Object old = target.get(key);
        // a reference set to the id of the row it holds, a multi-language text to the text it shows: no change
        if ((old instanceof DynamicObject || old instanceof ILocaleString && value instanceof String)
                && (value instanceof Number || value instanceof String) && EntityStore.sameId(RowFilter.plain(old), value)) {
            return;
        }
        boolean same = Objects.equals(old, value) || old instanceof DynamicObject && value instanceof DynamicObject
                && EntityStore.sameId(((DynamicObject) old).getPkValue(), ((DynamicObject) value).getPkValue());
        if (same) {
            target.set(key, value);
            return;
        }
        boolean fire = initLevel == 0;
        if (fire) {
            PropertyChangedArgs before = args(target, row, key, old, value);
            firePlugins(p -> p.beforePropertyChanged(before));
        }
        target.set(key, value);
        HostLog.print("value", label + " = " + show(target.get(key)));
        if (fire) {
            PropertyChangedArgs after = args(target, row, key, old, target.get(key));
            firePlugins(p -> p.propertyChanged(after));
        }
    }

    private static PropertyChangedArgs args(DynamicObject target, int row, String key, Object old, Object value) {
        IDataEntityProperty p = target.getDataEntityType().getProperties().get(key);
        if (p == null) {
            target.getDataEntityType().learn(key, value);
            p = target.getDataEntityType().getProperties().get(key);
        }
        return new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, target, old, value)});
    }

    static String show(Object v) {
        if (v instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            Collections.addAll(list, (Object[]) v);
            return list.toString();
        }
        return String.valueOf(v);
    }

    // The entry a field belongs to (see the class comment), or null for a header field.
    private String entryOf(String key) {
        String found = entryHaving(key);
        if (found != null || dataEntity.getDataEntityType().getProperties().get(key) != null
                && !(dataEntity.getDataEntityType().getProperties().get(key) instanceof EntryProp)) {
            return found;
        }
        return lastEntry;
    }

    // The entry whose rows have the field (the entry last used first), or null.
    private String entryHaving(String key) {
        String found = null;
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) e.getValue()).getDynamicObjectType().getProperties().get(key) != null) {
                if (e.getKey().equals(lastEntry)) {
                    return lastEntry;
                }
                found = found == null ? e.getKey() : found;
            }
        }
        return found;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int size = getEntryRowCount(entryKey);
        return row != null && row < size ? row : size > 0 ? 0 : -1;
    }

    // The entry last worked on (a row selected, added or set).
    public String getLastEntryKey() {
        return lastEntry;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
        lastEntry = entryKey;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return insertRows(entryKey, getEntryRowCount(entryKey), count, null);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        return insertRows(entryKey, getEntryRowCount(entryKey), values.getRows().size(), values);
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        int at = Math.max(0, Math.min(row, getEntryRowCount(entryKey)));
        return insertRows(entryKey, at, 1, null)[0];
    }

    private int[] insertRows(String entryKey, int at, int count, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        lastEntry = entryKey;
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            fillDefaults(row);
            if (values != null) {
                Object[] v = values.getRows().get(i);
                for (int f = 0; f < values.getFields().length && f < v.length; f++) {
                    row.set(values.getFields()[f], v[f]);
                }
            }
            rows.add(at + i, row);
            indexes[i] = at + i;
            added[i] = new RowDataEntity(at + i, row);
        }
        if (count == 0) {
            return indexes;
        }
        currentRows.put(entryKey, at + count - 1);
        renumber(rows);
        HostLog.print("rows", entryKey + " +" + count + " (" + rows.size() + " rows)");
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        firePlugins(p -> p.afterAddRow(args));
        return indexes;
    }

    private EntryProp entryProp(String entryKey) {
        getEntryEntity(entryKey);
        return (EntryProp) dataEntity.getDataEntityType().getProperties().get(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection list = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < list.size()) {
                list.remove(sorted[i]);
            }
        }
        renumber(list);
        HostLog.print("rows", entryKey + " -" + sorted.length + " (" + list.size() + " rows)");
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entryProp(entryKey));
        firePlugins(p -> p.afterDeleteRow(args));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection list = getEntryEntity(entryKey);
        if (list.isEmpty()) {
            return;
        }
        int[] all = new int[list.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        deleteEntryRows(entryKey, all);
    }

    @Override
    public void moveEntryRowUp(String entryKey, int row) {
        if (move(entryKey, row, row - 1)) {
            AfterMoveEntryEventArgs args = new AfterMoveEntryEventArgs(entryProp(entryKey));
            firePlugins(p -> p.afterMoveEntryUp(args));
        }
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        if (move(entryKey, row, row + 1)) {
            AfterMoveEntryEventArgs args = new AfterMoveEntryEventArgs(entryProp(entryKey));
            firePlugins(p -> p.afterMoveEntryDown(args));
        }
    }

    // Moves a row to another index (the entry operations move up/down, to the top/bottom).
    public boolean move(String entryKey, int from, int to) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (from < 0 || from >= rows.size() || to < 0 || to >= rows.size() || from == to) {
            return false;
        }
        rows.add(to, rows.remove(from));
        renumber(rows);
        currentRows.put(entryKey, to);
        HostLog.print("rows", entryKey + " row " + from + " -> " + to);
        return true;
    }

    // A new row holds the default of each plain field its entry's rows are known to have: text "", number 0, false.
    private static void fillDefaults(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object def = defaultOf(p);
            if (def != null) {
                row.set(p.getName(), def);
            }
        }
    }

    // The rows made before a field of their entry was first set get its default.
    private static void fillDefaults(DynamicObjectCollection rows, String key) {
        Object def = defaultOf(rows.getDynamicObjectType().getProperties().get(key));
        for (DynamicObject row : rows) {
            if (def != null && !row.values().containsKey(key)) {
                row.set(key, def);
            }
        }
    }

    private static Object defaultOf(IDataEntityProperty p) {
        Class<?> t = p == null || "id".equals(p.getName()) || "seq".equals(p.getName()) ? null : p.getPropertyType();
        return t == String.class ? "" : t == Long.class ? (Object) 0L : t == Boolean.class ? Boolean.FALSE : null;
    }

    // The rows' "seq" follows their order (1, 2, ...), as the platform keeps it on adding, deleting and moving rows.
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    // Whether the data changed since it was loaded or saved: the stand-in never asks to save on closing, so it does
    // not keep it.
    @Override
    public void setDataChanged(boolean changed) {
    }

    // The model lives in memory for the whole run: nothing to write to a cache.
    @Override
    public void updateCache() {
    }

    // An entry's rows changed on its collection (rows added to it) are given back to the model: shown, each value.
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        dataEntity.values().forEach((entry, v) -> {
            if (v != rows) {
                return;
            }
            for (int i = 0; i < rows.size(); i++) {
                String row = entry + "[" + i + "].";
                rows.get(i).values().forEach((k, value) -> HostLog.print("value", row + k + " = " + show(value)));
            }
        });
    }
}
