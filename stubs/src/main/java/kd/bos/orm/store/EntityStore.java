// Part of the stand-in for the Cosmic platform's data layer (no platform counterpart): the one in-memory store of
// entity rows by entity number, behind BusinessDataServiceHelper, QueryServiceHelper, Save/DeleteServiceHelper, ORM.
// Stored rows are private copies: save() stores a copy, readers copy with copy(). Ids come from one sequence.
package kd.bos.orm.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;

public final class EntityStore {

    private static final long FIRST_ID = 100000L;
    private static final String METADATA = "metadata/eb-metadata.json";
    private static final Pattern LANG = Pattern.compile("[a-z]{2}_[A-Z]{2}");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

    private static final Map<String, List<DynamicObject>> ROWS = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static long seq = FIRST_ID;
    private static JSONObject metadata;
    private static boolean loading;

    private EntityStore() {
    }

    /** Live list of the stored rows of an entity. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = ROWS.get(entity);
        if (list == null) {
            list = new ArrayList<>();
            ROWS.put(entity, list);
        }
        return list;
    }

    /** The (shared) type of an entity: its properties are those of the rows stored and made for it. */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            // no form metadata says whether an entity is a bill or basedata: each is a BillEntityType
            type = new BillEntityType(entity);
            TYPES.put(entity, type);
            if (!loading) {
                declare(type, metadata("entities").getJSONObject(entity));
            }
        }
        return type;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        for (DynamicObject row : rows(entity)) {
            if (sameId(row.getPkValue(), id)) {
                return row;
            }
        }
        return null;
    }

    public static boolean sameId(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a.toString().equals(b.toString());
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || "0".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L;
    }

    /** Inserts or replaces the row by id (giving it an id from nextId() when it has none); stores a copy. */
    public static synchronized void save(DynamicObject row) {
        String entity = row.getDynamicObjectType().getName();
        giveIds(row);
        DynamicObject copy = copyOf(row, 0, false);
        MainEntityType type = type(entity);
        for (Map.Entry<String, Object> e : copy.values().entrySet()) {
            type.learn(e.getKey(), e.getValue());
        }
        List<DynamicObject> list = rows(entity);
        for (int i = 0; i < list.size(); i++) {
            if (sameId(list.get(i).getPkValue(), row.getPkValue())) {
                list.set(i, copy);
                return;
            }
        }
        list.add(copy);
    }

    private static void giveIds(DynamicObject row) {
        Object id = row.getPkValue();
        if (isEmptyId(id)) {
            row.set("id", nextId());
        } else if (id instanceof Number && ((Number) id).longValue() >= seq) {
            seq = ((Number) id).longValue();
        }
        for (Object v : new ArrayList<>(row.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                int i = 0;
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    i++;
                    if (!(v instanceof MulBasedataDynamicObjectCollection) && !entryRow.values().containsKey("seq")) {
                        entryRow.set("seq", i);
                    }
                    giveIds(entryRow);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object id) {
        List<DynamicObject> list = rows(entity);
        for (int i = 0; i < list.size(); i++) {
            if (sameId(list.get(i).getPkValue(), id)) {
                list.remove(i);
                return;
            }
        }
    }

    public static synchronized long nextId() {
        return ++seq;
    }

    public static synchronized void clear() {
        ROWS.clear();
        TYPES.clear();
        loading = false;
        seq = FIRST_ID;
        kd.epm.shrek.stub.ShrekServer.get().clear();
    }

    /** A copy of a row for a reader: its entries copied, its references refreshed from the store. */
    public static synchronized DynamicObject copy(DynamicObject row) {
        return copyOf(row, 0, true);
    }

    private static DynamicObject copyOf(DynamicObject row, int depth, boolean refresh) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            copy.values().put(e.getKey(), copyValue(e.getValue(), copy, depth, refresh));
        }
        return copy;
    }

    private static Object copyValue(Object v, DynamicObject owner, int depth, boolean refresh) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = v instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), owner)
                    : new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject r : src) {
                rows.add(copyOf(r, depth, refresh));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (depth >= 3) {
                return ref;
            }
            DynamicObject stored = refresh ? find(ref.getDynamicObjectType().getName(), ref.getPkValue()) : null;
            return copyOf(stored != null ? stored : ref, depth + 1, refresh);
        }
        if (v instanceof ILocaleString) {
            return OrmLocaleValue.of(v);
        }
        if (v instanceof Date) {
            return ((Date) v).clone();
        }
        return v;
    }

    // ---- the Host's --data file (README.md) ----

    /** Fills the store from {"entity": [ {row}, ... ], ...}; references ({"$ref": entity, key: value}) are resolved
     *  once every row is in. */
    public static synchronized void load(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        List<Object[]> refs = new ArrayList<>();
        List<DynamicObject> loaded = new ArrayList<>();
        loading = true;
        for (Map.Entry<String, Object> e : root.entrySet()) {
            if (e.getKey().startsWith("t_")) {
                loadTable(e.getKey(), (JSONArray) e.getValue());
                continue;
            }
            if ("shrek".equals(e.getKey())) {
                kd.epm.shrek.stub.ShrekServer.get().load((JSONArray) e.getValue());
                continue;
            }
            for (Object o : (JSONArray) e.getValue()) {
                DynamicObject row = new DynamicObject(type(e.getKey()));
                fill(row, (JSONObject) o, refs);
                giveIds(row);
                loaded.add(row);
            }
        }
        for (Object[] ref : refs) {
            ((DynamicObject) ref[0]).set((String) ref[1], resolve((JSONObject) ref[2], loaded));
        }
        for (DynamicObject row : loaded) {
            save(row);
        }
        loading = false;
        for (Map.Entry<String, MainEntityType> t : TYPES.entrySet()) {
            declare(t.getValue(), metadata("entities").getJSONObject(t.getKey()));
        }
    }

    // The fields the product's metadata (its "entities", see metadata(KIND)) gives an entity, those its
    // type lacks (after the fields of the rows loaded with it, in their order): "text" a plain text field, "decimal"
    // a number, an object an entry and its fields, anything else the entity a reference field points at.
    private static void declare(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            if (f.getValue() instanceof JSONObject) {
                declare(type.entryItemType(name), (JSONObject) f.getValue());
            } else if (type.getProperties().get(name) == null) {
                DynamicProperty p = "text".equals(f.getValue()) ? new TextProp()
                        : "decimal".equals(f.getValue()) ? new FieldProp(name, BigDecimal.class) : new BasedataProp();
                if (p instanceof BasedataProp) {
                    ((BasedataProp) p).setBaseEntityId((String) f.getValue());
                }
                p.setName(name);
                type.addProperty(p);
            }
        }
    }

    /** The product's metadata of one kind (metadata/eb-metadata.json, src/main/resources: "entities" their fields,
     *  "lists" their columns, "forms" their controls), by entity or form number; empty when there is none. */
    public static synchronized JSONObject metadata(String kind) {
        if (metadata == null) {
            try (InputStream in = EntityStore.class.getClassLoader().getResourceAsStream(METADATA)) {
                metadata = in == null ? new JSONObject()
                        : JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        JSONObject section = metadata.getJSONObject(kind);
        return section == null ? new JSONObject() : section;
    }

    // Rows of a raw-SQL table (the same database the platform's entities are stored in): merged by primary key.
    private static void loadTable(String table, JSONArray rows) {
        for (Object o : rows) {
            JSONObject row = (JSONObject) o;
            String columns = String.join(", ", row.keySet());
            String marks = String.join(", ", Collections.nCopies(row.size(), "?"));
            DB.execute(DBRoute.of("epm"), "MERGE INTO " + table + " (" + columns + ") VALUES (" + marks + ")",
                    row.values().toArray());
        }
    }

    private static void fill(DynamicObject row, JSONObject src, List<Object[]> refs) {
        for (Map.Entry<String, Object> e : src.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("$ref")) {
                row.values().put(key, null);
                refs.add(new Object[] {row, key, v});
            } else if (v instanceof JSONObject && isLocale((JSONObject) v)) {
                row.set(key, OrmLocaleValue.of(v));
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("@class")) {
                row.set(key, serialized((JSONObject) v));
            } else if (v instanceof JSONObject) {
                row.set(key, ((JSONObject) v).toJSONString());
            } else if (v instanceof JSONArray && isRefList((JSONArray) v)) {
                MulBasedataDynamicObjectCollection items = new MulBasedataDynamicObjectCollection(
                        row.getDynamicObjectType().entryItemType(key), row);
                for (Object r : (JSONArray) v) {
                    DynamicObject item = items.addNew();
                    item.values().put("fbasedataid", null);
                    refs.add(new Object[] {item, "fbasedataid", r});
                }
                row.set(key, items);
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection entry = row.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    fill(entry.addNew(), (JSONObject) r, refs);
                }
            } else {
                row.set(key, scalar(v));
            }
        }
    }

    /** An object written as JSON naming its class ({"@class": CLASS, PROPERTY: VALUE, ...}, properties by its getters'
     *  names, an interface's class the one it names by @JsonDeserialize), Java-serialized in Base64 as the product
     *  stores and passes objects (a template's model). */
    public static String serialized(JSONObject o) {
        try {
            return SerializationUtils.serializeToBase64(SerializationUtils.getObjectMapper2()
                    .readValue(o.toJSONString(), Class.forName(o.getString("@class"))));
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot read a " + o.getString("@class") + ": " + e.getMessage(), e);
        }
    }

    private static boolean isRefList(JSONArray a) {
        return !a.isEmpty() && a.get(0) instanceof JSONObject && ((JSONObject) a.get(0)).containsKey("$ref");
    }

    private static Object scalar(Object v) {
        if (v instanceof Integer || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && DATE.matcher((String) v).matches()) {
            String s = (String) v;
            try {
                return new SimpleDateFormat(s.length() == 10 ? "yyyy-MM-dd"
                        : s.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss").parse(s);
            } catch (ParseException ex) {
                return s;
            }
        }
        return v;
    }

    private static DynamicObject resolve(JSONObject ref, List<DynamicObject> loaded) {
        String entity = ref.getString("$ref");
        for (DynamicObject row : loaded) {
            if (row.getDynamicObjectType().getName().equals(entity) && matches(row, ref)) {
                return row;
            }
        }
        for (DynamicObject row : rows(entity)) {
            if (matches(row, ref)) {
                return row;
            }
        }
        DynamicObject stub = new DynamicObject(type(entity));
        for (Map.Entry<String, Object> e : ref.entrySet()) {
            if (!"$ref".equals(e.getKey())) {
                stub.set(e.getKey(), scalar(e.getValue()));
            }
        }
        return stub;
    }

    private static boolean matches(DynamicObject row, JSONObject ref) {
        for (Map.Entry<String, Object> e : ref.entrySet()) {
            if (!"$ref".equals(e.getKey()) && !sameValue(row.get(e.getKey()), scalar(e.getValue()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof ILocaleString) {
            a = ((ILocaleString) a).getLocaleValue();
        }
        return sameId(a, b);
    }

    private static boolean isLocale(JSONObject o) {
        for (String key : o.keySet()) {
            if (!LANG.matcher(key).matches()) {
                return false;
            }
        }
        return !o.isEmpty();
    }
}
