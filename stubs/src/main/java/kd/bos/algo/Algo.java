// Stand-in for the Cosmic platform's kd.bos.algo.Algo: only what this product's plug-ins call.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.ListDataSet;

/** Makes DataSets from rows held by the caller. */
public final class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new ListDataSet(meta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }
}
