// Stand-in for the Cosmic platform's DataSet implementation: a DataSet over rows held in a list.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    /** Field types are inferred from the first non-null value of each column. */
    public ListDataSet(String[] fieldNames, List<Object[]> rows) {
        this(inferMeta(fieldNames, rows), rows);
    }

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    private static RowMeta inferMeta(String[] names, List<Object[]> rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            DataType t = DataType.AnyType;
            for (Object[] r : rows) {
                if (i < r.length && r[i] != null) {
                    t = DataType.of(r[i]);
                    break;
                }
            }
            fields[i] = new Field(names[i], t);
        }
        return new RowMeta(fields);
    }

    /** The rows not read yet (the operations' input). */
    private List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }

    /** The unread rows of any DataSet as value arrays, without moving its cursor. */
    public static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof ListDataSet) return ((ListDataSet) ds).remaining();
        List<Object[]> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        for (Row r : ds.copy()) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) v[i] = r.get(i);
            out.add(v);
        }
        return out;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        return new ListRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, remaining());
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, Collections.<String, Object>emptyMap());
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        Predicate<Object[]> test = Expr.condition(expression, meta, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (test.test(r)) out.add(r);
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = (a, b) -> Values.compare(a[i], b[i]);
            order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(remaining());
        out.sort(order);
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet other) {
        if (other.getRowMeta().getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union of " + meta + " and " + other.getRowMeta() + ": field counts differ");
        }
        List<Object[]> out = new ArrayList<>(remaining());
        out.addAll(rowsOf(other));
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : remaining()) seen.putIfAbsent(Arrays.asList(r), r);
        return new ListDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public String toString() {
        return "DataSet" + meta + " rows=" + remaining().size();
    }
}
