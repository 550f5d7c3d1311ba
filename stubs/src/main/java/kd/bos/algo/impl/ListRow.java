// Stand-in for the Cosmic platform's Row implementation: one row of values over a RowMeta.
package kd.bos.algo.impl;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public ListRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Object get(int index) {
        return index < values.length ? values[index] : null;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
