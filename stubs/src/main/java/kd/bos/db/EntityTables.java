// Part of the stand-in for the Cosmic platform's data layer (no platform counterpart). On the platform an entity's
// entry rows are the rows of a database table, so raw SQL and entity reads see the same rows. Here entities live in
// the in-memory store and raw SQL runs on H2: a table whose comment names an entity's entry ("ENTITY.ENTRY", each
// column's comment the field it holds, fid the header row's id) is filled from the store's rows before each statement
// that names it, and after a statement that writes it the store's entry rows become the table's rows.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.store.EntityStore;

final class EntityTables {

    /** table -> {entity, entry}; table -> column -> field (fid: the header's id). */
    private static Map<String, String[]> entries;
    private static final Map<String, Map<String, String>> FIELDS = new LinkedHashMap<>();

    private EntityTables() {
    }

    /** The entry tables the statement names. */
    static synchronized List<String> named(Connection c, String sql) throws SQLException {
        if (entries == null) {
            entries = new LinkedHashMap<>();
            for (Object[] t : rows(c, "SELECT table_name, remarks FROM information_schema.tables WHERE remarks LIKE '%_._%'")) {
                entries.put((String) t[0], ((String) t[1]).split("\\."));
                FIELDS.put((String) t[0], new LinkedHashMap<>(Collections.singletonMap("fid", "")));
            }
            for (Object[] col : rows(c, "SELECT table_name, column_name, remarks FROM information_schema.columns WHERE remarks <> ''")) {
                if (FIELDS.containsKey(col[0])) FIELDS.get(col[0]).put((String) col[1], (String) col[2]);
            }
        }
        List<String> named = new ArrayList<>();
        String lower = sql.toLowerCase();
        for (String table : entries.keySet()) {
            if (Pattern.compile("\\b" + table + "\\b").matcher(lower).find()) named.add(table);
        }
        return named;
    }

    /** The table's rows become those of the stored entity rows' entry. */
    static void fill(Connection c, String table) throws SQLException {
        String[] entry = entries.get(table);
        Map<String, String> fields = FIELDS.get(table);
        update(c, "DELETE FROM " + table);
        for (DynamicObject header : EntityStore.rows(entry[0])) {
            Object rows = header.values().get(entry[1]);
            for (DynamicObject row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows
                    : Collections.<DynamicObject>emptyList()) {
                List<String> columns = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    Object v = f.getValue().isEmpty() ? header.getPkValue() : id(row.get(f.getValue()));
                    if (v != null) {
                        columns.add(f.getKey());
                        values.add(v);
                    }
                }
                update(c, "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
            }
        }
    }

    /** The stored entity rows' entry rows become the table's (in fseq order): rows kept by id, fields changed set. */
    static void readBack(Connection c, String table) throws SQLException {
        String[] entry = entries.get(table);
        List<String> columns = new ArrayList<>(FIELDS.get(table).keySet());
        List<String> fields = new ArrayList<>(FIELDS.get(table).values());
        int id = fields.indexOf("id");
        int seq = fields.indexOf("seq");
        List<Object[]> rows = rows(c, "SELECT " + String.join(", ", columns) + " FROM " + table
                + (seq < 0 ? "" : " ORDER BY " + columns.get(seq)));
        for (DynamicObject header : EntityStore.rows(entry[0])) {
            DynamicObjectCollection entryRows = header.getDynamicObjectCollection(entry[1]);
            List<DynamicObject> old = new ArrayList<>(entryRows);
            entryRows.clear();
            for (Object[] r : rows) {
                if (!EntityStore.sameId(r[0], header.getPkValue())) continue;
                DynamicObject row = null;
                for (DynamicObject o : old) {
                    if (id >= 0 && EntityStore.sameId(o.getPkValue(), r[id])) row = o;
                }
                if (row == null) row = new DynamicObject(entryRows.getDynamicObjectType());
                for (int i = 1; i < r.length; i++) {
                    if (!EntityStore.sameId(id(row.get(fields.get(i))), r[i])) row.set(fields.get(i), r[i]);
                }
                entryRows.add(row);
            }
        }
    }

    private static Object id(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static void update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = DB.prepare(c, sql, params)) {
            ps.executeUpdate();
        }
    }

    private static List<Object[]> rows(Connection c, String sql) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return DB.rows(rs);
        }
    }
}
