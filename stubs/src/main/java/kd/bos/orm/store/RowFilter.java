// Part of the stand-in for the Cosmic platform's data layer (no platform counterpart): evaluates QFilters in memory on
// entity rows, and runs the queries of QueryServiceHelper / BusinessDataServiceHelper over EntityStore.
// A path ("model.number", "entryentity.member.id") follows references (to their stored rows) and entries; a query
// that names entry fields gives one result row per entry row (header fields repeated), as the platform's join does.
package kd.bos.orm.store;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.impl.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class RowFilter {

    private RowFilter() {
    }

    /** One row of a query: a header row with some of its entry rows bound (entry path -> row). */
    public static final class Scope {
        final DynamicObject head;
        final Map<String, DynamicObject> bound;

        Scope(DynamicObject head, Map<String, DynamicObject> bound) {
            this.head = head;
            this.bound = bound;
        }

        /** The values at a path: one, or one per entry row when an entry on the way is not bound. */
        List<Object> values(String path) {
            List<Object> cur = Collections.<Object>singletonList(head);
            String prefix = "";
            for (String part : path.split("\\.")) {
                List<Object> next = new ArrayList<>();
                for (Object o : cur) {
                    if (!(o instanceof DynamicObject)) {
                        continue;
                    }
                    Object v = ((DynamicObject) o).get(part);
                    if (v instanceof DynamicObjectCollection) {
                        DynamicObject row = bound.get(prefix + part);
                        if (row != null) {
                            next.add(row);
                        } else {
                            next.addAll((DynamicObjectCollection) v);
                        }
                    } else if (v instanceof DynamicObject) {
                        DynamicObject ref = (DynamicObject) v;
                        DynamicObject stored = EntityStore.find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                        next.add(stored != null ? stored : ref);
                    } else {
                        next.add(v);
                    }
                }
                cur = next;
                prefix = prefix + part + ".";
            }
            return cur.isEmpty() ? Collections.singletonList(null) : cur;
        }

        Object value(String path) {
            return values(path).get(0);
        }
    }

    /** The value at a path of a row ("model.number"): references are followed to their stored rows. */
    public static Object value(DynamicObject row, String path) {
        return new Scope(row, Collections.<String, DynamicObject>emptyMap()).value(path);
    }

    // ---------- filters ----------

    /** Whether a row passes all the filters (an entry field passes when one of its rows does). */
    public static boolean test(DynamicObject row, QFilter... filters) {
        return test(new Scope(row, Collections.<String, DynamicObject>emptyMap()), filters);
    }

    static boolean test(Scope scope, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(scope, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(Scope scope, QFilter f) {
        boolean any = false;
        boolean group = condition(scope, f);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            if ("or".equals(n.getOp())) {
                any |= group;
                group = test(scope, n.getFilter());
            } else {
                group = group && test(scope, n.getFilter());
            }
        }
        return any || group;
    }

    private static boolean condition(Scope scope, QFilter f) {
        String property = f.getProperty() == null ? "" : f.getProperty().trim();
        List<Object> values = property.matches("-?\\d+(\\.\\d+)?|'.*'")
                ? Collections.<Object>singletonList(property.replace("'", "")) : scope.values(property);
        String cp = f.getCP();
        boolean negated = cp.startsWith("not ") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object v : values) {
            if (compare(plain(v), cp, f.getValue()) != negated) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object v, String cp, Object expected) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return expected == null ? isNull(v) : compareTo(v, expected) == 0;
            case ">":
                return compareTo(v, expected) > 0;
            case ">=":
                return compareTo(v, expected) >= 0;
            case "<":
                return compareTo(v, expected) < 0;
            case "<=":
                return compareTo(v, expected) <= 0;
            case "in":
            case "not in":
                for (Object e : list(expected)) {
                    if (compareTo(v, e) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
            case "ftlike":
                return v != null && like(v.toString(), String.valueOf(expected), "ftlike".equals(cp));
            case "is null":
            case "is not null":
                return isNull(v);
            default:
                throw new IllegalArgumentException("QFilter: unknown compare operator " + cp);
        }
    }

    private static boolean isNull(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    private static boolean like(String s, String pattern, boolean contains) {
        return contains && !pattern.contains("%") ? s.contains(pattern) : Values.like(s, pattern);
    }

    /** The values of an "in" value: a collection, an array (also of primitives) or one value. */
    public static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
            return out;
        }
        return Collections.singletonList(value);
    }

    /** The plain value of a field: a reference gives its id, a multi-language text its current-language text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** Compares two field values (their plain values, as Values.compare does). */
    static int compareTo(Object a, Object b) {
        return Values.compare(plain(a), plain(b));
    }

    // ---------- queries ----------

    /** The stored rows of an entity passing the filters (each once), ordered by orderBy ("number asc, id desc"). */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<Scope> scopes = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(EntityStore.rows(entity))) {
            Scope s = new Scope(row, Collections.<String, DynamicObject>emptyMap());
            if (test(s, filters)) {
                scopes.add(s);
            }
        }
        sort(scopes, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (Scope s : scopes) {
            out.add(s.head);
        }
        return out;
    }

    /** A query: its result field names (alias or path) and rows of plain values. */
    public static final class Result {
        public final String[] names;
        public final List<Object[]> rows = new ArrayList<>();

        Result(String[] names) {
            this.names = names;
        }
    }

    public static Result query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            field = field.trim();
            if (field.isEmpty()) {
                continue;
            }
            String[] pa = field.split("(?i)\\s+as\\s+");
            if (pa.length == 1 && field.contains(" ")) {
                pa = field.split("\\s+");
            }
            paths.add(pa[0].trim());
            names.add(pa.length > 1 ? pa[1].trim() : pa[0].trim());
        }
        List<String> used = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                collect(f, used);
            }
        }
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                used.add(o.trim().split("\\s+")[0]);
            }
        }
        List<String> entries = entryPaths(EntityStore.type(entity), used);
        List<Scope> scopes = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(EntityStore.rows(entity))) {
            expand(row, entries, 0, new LinkedHashMap<String, DynamicObject>(), filters, scopes);
        }
        sort(scopes, orderBy);
        Result result = new Result(names.toArray(new String[0]));
        for (Scope s : scopes) {
            if (top > 0 && result.rows.size() >= top) {
                break;
            }
            Object[] values = new Object[paths.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = plain(s.value(paths.get(i)));
            }
            result.rows.add(values);
        }
        return result;
    }

    private static void collect(QFilter f, List<String> used) {
        if (f == null) {
            return;
        }
        used.add(f.getProperty());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            collect(n.getFilter(), used);
        }
    }

    /** The entry paths ("entryentity", "entryentity.subentry") that the given field paths go through. */
    private static List<String> entryPaths(DynamicObjectType type, List<String> paths) {
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            DynamicObjectType t = type;
            String prefix = "";
            for (String part : path.split("\\.")) {
                IDataEntityProperty p = t == null ? null : t.getProperties().get(part);
                prefix = prefix + part;
                if (p instanceof EntryProp) {
                    if (!entries.contains(prefix)) {
                        entries.add(prefix);
                    }
                    t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                } else if (p instanceof BasedataProp) {
                    t = null;
                }
                prefix = prefix + ".";
            }
        }
        return entries;
    }

    private static void expand(DynamicObject head, List<String> entries, int i, Map<String, DynamicObject> bound,
                               QFilter[] filters, List<Scope> out) {
        if (i == entries.size()) {
            Scope s = new Scope(head, new LinkedHashMap<>(bound));
            if (test(s, filters)) {
                out.add(s);
            }
            return;
        }
        String entry = entries.get(i);
        int dot = entry.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? head : bound.get(entry.substring(0, dot));
        Object rows = owner == null ? null : owner.get(dot < 0 ? entry : entry.substring(dot + 1));
        if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
            expand(head, entries, i + 1, bound, filters, out);
            return;
        }
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            bound.put(entry, row);
            expand(head, entries, i + 1, bound, filters, out);
            bound.remove(entry);
        }
    }

    private static void sort(List<Scope> scopes, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        final List<String[]> keys = new ArrayList<>();
        for (String o : orderBy.split(",")) {
            if (!o.trim().isEmpty()) {
                keys.add(o.trim().split("\\s+"));
            }
        }
        scopes.sort(new Comparator<Scope>() {
            @Override
            public int compare(Scope x, Scope y) {
                for (String[] k : keys) {
                    int c = compareTo(x.value(k[0]), y.value(k[0]));
                    if (c != 0) {
                        return k.length > 1 && "desc".equalsIgnoreCase(k[1]) ? -c : c;
                    }
                }
                return 0;
            }
        });
    }
}
