// Stand-in for the Cosmic platform's kd.bos.algo.DataSetBuilder: only what this product's plug-ins call.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.ListDataSet;

/** Collects rows for a RowMeta, then builds a DataSet of them. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new ListDataSet(meta, rows);
    }
}
