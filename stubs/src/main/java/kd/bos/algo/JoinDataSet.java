// Stand-in for the Cosmic platform's kd.bos.algo.JoinDataSet: a join of two DataSets being set up.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.impl.ListDataSet;
import kd.bos.algo.impl.Values;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean leftOuter;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    public JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Fields kept from each side, each "name" or "name as alias"; not called: all fields of both sides. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] ls = leftFields == null ? lm.getFieldNames() : leftFields;
        String[] rs = rightFields == null ? rm.getFieldNames() : rightFields;
        int[] li = new int[ls.length];
        int[] ri = new int[rs.length];
        Field[] fields = new Field[ls.length + rs.length];
        for (int i = 0; i < ls.length; i++) {
            String[] na = nameAlias(ls[i]);
            li[i] = lm.getFieldIndex(na[0]);
            fields[i] = new Field(na[1], lm.getField(li[i]).getDataType());
        }
        for (int i = 0; i < rs.length; i++) {
            String[] na = nameAlias(rs[i]);
            ri[i] = rm.getFieldIndex(na[0]);
            fields[ls.length + i] = new Field(na[1], rm.getField(ri[i]).getDataType());
        }
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0]);
            rk[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : ListDataSet.rowsOf(right)) {
            List<Object> k = key(r, rk);
            if (k != null) index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : ListDataSet.rowsOf(left)) {
            List<Object> k = key(l, lk);
            List<Object[]> matches = k == null ? null : index.get(k);
            if (matches == null && leftOuter) {
                matches = new ArrayList<>();
                matches.add(new Object[rm.getFieldCount()]);
            }
            if (matches == null) continue;
            for (Object[] r : matches) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < li.length; i++) row[i] = l[li[i]];
                for (int i = 0; i < ri.length; i++) row[li.length + i] = r[ri[i]];
                out.add(row);
            }
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    /** The join key of a row; null when a key value is null (null matches nothing, as in SQL). */
    private static List<Object> key(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            if (row[i] == null) return null;
            k.add(Values.key(row[i]));
        }
        return k;
    }

    private static String[] nameAlias(String spec) {
        String[] parts = spec.trim().split("(?i)\\s+as\\s+");
        return new String[]{parts[0].trim(), parts[parts.length - 1].trim()};
    }
}
